/*
 * Hosts the Flutter UI and answers Dart over two method channels: one for device and intent
 * utilities, and one that reads PrefStore values so Dart can migrate stored preferences. checkPush
 * collects push extras from the launch intent and from every later intent into notiLinkData. That
 * object is shared state. If the notification channel exists, the data is sent to Dart at once;
 * otherwise it waits until Dart pulls it with getNotification. Either path then replaces it with
 * an empty object. onCreate sets the context field, and the file-opening and phone-number calls
 * depend on it.
 */
package tallalix.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import prefs.PrefStore;

public class MainActivity extends FlutterFragmentActivity {
  public static final String TAG = "MainActivity";
  public Context context;
  /**
   * Holds the push keys NotiNo, vUrl and link gathered across intents; a new intent overwrites
   * keys of the same name, and other keys stay until the object is replaced after delivery.
   */
  public JSONObject notiLinkData = new JSONObject();
  public MethodChannel notificationChannel;
  public MethodChannel prefMigrationChannel;
  public MethodChannel.MethodCallHandler utilsHandler = this::handleUtilsCall;
  public MethodChannel.MethodCallHandler prefMigrationHandler = this::handlePrefMigrationCall;

  private void handleUtilsCall(MethodCall methodCall, MethodChannel.Result result) {

    if (methodCall.method.equals("getPlatformVersion")) {
      String platformVersion = android.os.Build.VERSION.RELEASE;
      result.success(platformVersion);
    }
    else if (methodCall.method.equals("getDeviceModel")) {
      String deviceModel = android.os.Build.MODEL;
      result.success(deviceModel);
    }
    else if (methodCall.method.equals("isPackageInstalled")) {
      // The argument is a package name; the result is true only when that package has a launch
      // intent, so an installed package with no launcher activity reports false.
      String packageName = (String) methodCall.arguments;
      final PackageManager packageManager = getPackageManager();
      final Intent intent = packageManager.getLaunchIntentForPackage(packageName);
      boolean isInstalled = intent != null;

      result.success(isInstalled);
    }
    else if (methodCall.method.equals("launchIntent")) {
      String intentUrl = (String) methodCall.arguments;

      try{
        // Parses an intent: URI; any failure, including startActivity finding no matching
        // activity, is caught and reported to Dart as false instead of an error.
        Intent intent = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing the component and selector and adding BROWSABLE makes the intent resolve like a
        // link opened from a browser, so the URI cannot name an exact activity to start.
        intent.setComponent(null);
        intent.setSelector(null);

        PackageManager packageManager = getPackageManager();
        String pkgName = intent.getPackage();
        packageManager.getLaunchIntentForPackage(pkgName);
        startActivity(intent);
        result.success(true);
      }catch (Exception e){
        e.printStackTrace();
        result.success(false);
      }
    }
    else if (methodCall.method.equals("openFileAOS")) {
      String filePath = (String) methodCall.arguments;
      Uri uriPath = Uri.parse(filePath);

      File file = new File(uriPath.getPath());
      String mime = getMimeType(file.toString());
      // getUriForFile throws unless a provider with authority packageName.provider is declared and
      // the file lies under one of its configured paths; this line also needs context to have been
      // set in onCreate.
      Uri fileUri = FileProvider.getUriForFile(context, getApplicationContext().getPackageName()+".provider", file);

      Intent shareIntent = new Intent();
      shareIntent.setAction(Intent.ACTION_VIEW);
      shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_ACTIVITY_CLEAR_TOP);
      shareIntent.setDataAndType(fileUri, mime);
      shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

      // API 33 and later need the ResolveInfoFlags overload and older versions take the int flag,
      // but both branches grant every matching app read and write access to the content URI so the
      // chosen viewer can open it.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        List<ResolveInfo> resInfoList = context.getPackageManager()
            .queryIntentActivities(shareIntent,  PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));


        for (ResolveInfo resolveInfo : resInfoList) {
          String packageName = resolveInfo.activityInfo.packageName;
          context.grantUriPermission(packageName, fileUri,
              Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                  Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
      } else {
        List<ResolveInfo> resInfoList = context.getPackageManager()
            .queryIntentActivities(shareIntent,  PackageManager.MATCH_DEFAULT_ONLY);


        for (ResolveInfo resolveInfo : resInfoList) {
          String packageName = resolveInfo.activityInfo.packageName;
          context.grantUriPermission(packageName, fileUri,
              Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                  Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
      }

      Intent chooser = Intent.createChooser(shareIntent, "열기");
      context.startActivity(chooser);
      result.success(null);
    }

    else if ("getNotification".equals(methodCall.method)) {
      // Returns the pending push data as a JSON string, {} when nothing is pending, and resets it
      // so the same notification is not handed out twice.
      result.success(notiLinkData.toString());
      notiLinkData = new JSONObject();
    } else if ("getPhoneNumber".equals(methodCall.method)) {
      result.success(getPhoneNumber(context));
    }
    else {
      result.notImplemented();
    }
  }

  private void handlePrefMigrationCall(MethodCall methodCall, MethodChannel.Result result) {
    // Only hasMblToken uses this flag; it stays false unless the stored string is non-null and
    // non-empty.
    boolean hasToken = false;

    if (methodCall.method.equals("hasMblToken")) {
      // Each branch takes the preference key as its argument and opens a new PrefStore on this
      // activity to read it.
      String mblDvceTknVal = (String) methodCall.arguments;
      PrefStore ps = new PrefStore(this);
      String mblToken = ps.getString(mblDvceTknVal);
      if ((mblToken != null) && (!mblToken.isEmpty())) {
        hasToken = true;
      }

      result.success(hasToken);
    } else if (methodCall.method.equals("getStringValue")) {
      String keyVal = (String) methodCall.arguments;
      PrefStore ps = new PrefStore(this);
      String value = ps.getString(keyVal);

      result.success(value);
    } else if (methodCall.method.equals("getBoolValue")) {
      String keyVal = (String) methodCall.arguments;
      PrefStore ps = new PrefStore(this);
      boolean value = ps.getBoolean(keyVal);

      result.success(value);
    } else if (methodCall.method.equals("getIntValue")) {
      String keyVal = (String) methodCall.arguments;
      PrefStore ps = new PrefStore(this);
      int value = ps.getInt(keyVal);

      result.success(value);
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    // 플러그인 생성
    GeneratedPluginRegistrant.registerWith(flutterEngine);

    // 유틸 플러그인 생성
    new MethodChannel(flutterEngine.getDartExecutor(), "tallalix.app.channels/utils").setMethodCallHandler(
        utilsHandler
    );

    // 값 받기 위한 채널
    notificationChannel = new MethodChannel(flutterEngine.getDartExecutor(), "tallalix.app.channels/notification_data");

    // Only the utils and shared-preference channels get handlers; the notification channel is kept
    // in a field and used only by checkPush to push data to Dart.
    prefMigrationChannel = new MethodChannel(flutterEngine.getDartExecutor(), "tallalix.app.channels/shared_pref_migration");

    prefMigrationChannel.setMethodCallHandler(prefMigrationHandler);

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    // Sends the launch intent through the same push check as later intents, so a notification that
    // cold-starts the activity is captured too.
    onNewIntent(getIntent());
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    checkPush(intent.getExtras());

    // Storing the newest intent makes later getIntent calls return it instead of the launch
    // intent.
    setIntent(intent);
  }

  public final void checkPush(Bundle bundle) {
    if (bundle != null) {
      try {
        String notiNo = null;

        if (bundle.getString("push_NotiNo") != null) {
          notiNo = bundle.getString("push_NotiNo");
          notiLinkData.put("NotiNo", notiNo);
        }
        String vUrl = null;

        if (bundle.getString("push_vUrl") != null) {
          vUrl = bundle.getString("push_vUrl");
          notiLinkData.put("vUrl", vUrl);
        }
        String link = null;

        if (bundle.getString("link") != null) {
          link = bundle.getString("link");
          notiLinkData.put("link", link);
        }

        // Delivery happens only when at least one of the three keys is present; unrelated extras
        // leave notiLinkData untouched.
        if (notiNo != null || vUrl != null || link != null) {
          Log.d(TAG, "checkPush(): notiLinkData => " + notiLinkData);

          if (notificationChannel != null) {
            Log.d(TAG,"checkPush(): notificationChannel != null");
            notificationChannel.invokeMethod("onNotification", notiLinkData.toString());
            // The reset happens only after invokeMethod; while the channel is null the data stays
            // for a later getNotification pull.
            notiLinkData = new JSONObject();
          }
        }
      } catch (Exception e) {
        Log.d(TAG, "checkPush(): Exception " + e.toString());
        e.printStackTrace();
      }
    } else {
      Log.e(TAG, "checkPush(): Bundle data is NULL");
    }
  }

  public final String getPhoneNumber(Context context) {
    String phoneNum = "";

    Log.d(TAG, "getPhoneNum Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      SubscriptionManager subscriptionManager = SubscriptionManager.from(this);
      List<SubscriptionInfo> subscriptList = subscriptionManager.getActiveSubscriptionInfoList();
      // A null list returns the empty string, which is also the result when no subscription
      // reports a number.
      if (subscriptList == null) return phoneNum;
      Log.d(TAG, "getPhoneNum subscriptList.length : " + subscriptList.size());

      // Walks every active subscription and keeps the last non-empty number, so with two SIMs that
      // both have numbers, the second one wins.
      for (int i = 0; i < subscriptList.size(); i++) {
        int subscriptionId = subscriptList.get(i).getSubscriptionId();
        String number = subscriptionManager.getPhoneNumber(subscriptionId);
        if (number.isEmpty()) continue;
        phoneNum = number;

        // Turns the +82 country code into a leading 0, e.g. +821012345678 becomes 01012345678.
        if (phoneNum.startsWith("+82")) {
          phoneNum = phoneNum.replace("+82", "0");
        }
      }
    } else {
      // Before API 33 the single line number from TelephonyManager is used; a null number leaves
      // the empty string.
      TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (telManager.getLine1Number() != null) {
        phoneNum = telManager.getLine1Number().toString();
        if (phoneNum != null && phoneNum.startsWith("+82")) {
          phoneNum = phoneNum.replace("+82", "0");
        }
      }
    }

    return phoneNum;
  }

  public String getMimeType(String url) {
    // The MIME type comes from the extension alone, e.g. a.pdf gives application/pdf; an unknown
    // or missing extension gives null, and openFileAOS passes that on as the intent type.
    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
    String type = null;
    if (extension != null) {
      MimeTypeMap mime = MimeTypeMap.getSingleton();
      type = mime.getMimeTypeFromExtension(extension);
    }
    return type;
  }

  @Override
  public void setRequestedOrientation(int requestedOrientation) {
    // Orientation requests are ignored on API 26
    if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O){
      super.setRequestedOrientation(requestedOrientation);
    }
  }
}
