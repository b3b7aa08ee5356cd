/*
 * Checks MainActivity's method-channel handlers as Dart would call them, launching through Host
 * and reading each DartExecutor reply's status, value or code. ok wraps a call that must succeed,
 * and toDart lists what the activity sent to Dart on one channel, which lets the push-tap tests
 * tell a kept notification from one sent at once. Default SharedPreferences are written before or
 * after launch to feed the migration channel.
 */
package tallalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String UTILS = "tallalix.app.channels/utils";
  static final String PREFS = "tallalix.app.channels/shared_pref_migration";

  static Object ok(MainActivity a, String channel, String method, Object args) {
    DartExecutor.Reply r = Host.call(a, channel, method, args);
    // Any status other than "success" fails here, so the error and notImplemented cases use
    // Host.call directly.
    assertEquals("success", r.status);
    return r.value;
  }

  static List<DartExecutor.Invocation> toDart(MainActivity a, String channel) {
    return a.getFlutterEngine().getDartExecutor().sentToDart().stream()
        .filter(i -> i.channel.equals(channel)).collect(Collectors.toList());
  }

  @Test
  public void utilsChannelAnswersDart() {
    MainActivity a = Host.launch();
    assertEquals("15", ok(a, UTILS, "getPlatformVersion", null));
    assertEquals(Build.MODEL, ok(a, UTILS, "getDeviceModel", null));
    // The app's own package counts as installed, and an unknown one gives false.
    assertEquals(true, ok(a, UTILS, "isPackageInstalled", "tallalix.app"));
    assertEquals(false, ok(a, UTILS, "isPackageInstalled", "com.example.absent"));
    // Methods the handler doesn't know answer notImplemented rather than an error.
    assertEquals("notImplemented", Host.call(a, UTILS, "noSuchMethod", null).status);
  }

  @Test
  public void launchIntentStartsWhatTheUriNamesOrGivesFalse() {
    MainActivity a = Host.launch();
    assertEquals(true, ok(a, UTILS, "launchIntent", "intent://open#Intent;scheme=tallalix;package=tallalix.app;end"));
    Intent started = shadowOf(a).getNextStartedActivity();
    assertEquals("tallalix://open", started.getDataString());
    assertEquals("tallalix.app", started.getPackage());
    assertEquals(true, started.hasCategory(Intent.CATEGORY_BROWSABLE));
    // A URI that names no scheme, package or component answers false instead of an error.
    assertEquals(false, ok(a, UTILS, "launchIntent", "intent:#Intent;foo=bar;end"));
  }

  @Test
  public void openFileAOSStartsChooser() throws Exception {
    MainActivity a = Host.launch();
    File file = new File(a.getFilesDir(), "docs/report.pdf");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), new byte[] {1});
    DartExecutor.Reply r = a.getFlutterEngine().getDartExecutor().callFromDart(UTILS, "openFileAOS", file.getPath());
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("열기", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    // The file at docs/report.pdf under getFilesDir appears in the content URI under the files
    // path, and its type follows from the .pdf extension.
    assertEquals("content://tallalix.app.provider/files/docs/report.pdf", view.getDataString());
    assertEquals("application/pdf", view.getType());
    assertEquals("success", r.status);
  }

  @Test
  public void phoneNumberTurnsPlus82IntoZeroOrIsEmpty() {
    MainActivity a = Host.launch();
    // With no active subscription, the number is an empty string, not null.
    assertEquals("", ok(a, UTILS, "getPhoneNumber", null));
    SubscriptionManager sm = a.getSystemService(SubscriptionManager.class);
    shadowOf(sm).setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
    shadowOf(sm).setPhoneNumber(1, "+821012345678");
    // "+821012345678" becomes "01012345678": the +82 prefix is replaced by a single 0.
    assertEquals("01012345678", ok(a, UTILS, "getPhoneNumber", null));
  }

  @Test
  public void coldPushTapIsKeptForGetNotificationOnce() {
    Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra("push_NotiNo", "7").putExtra("push_vUrl", "https://x.test/v").putExtra("link", "app://l");
    MainActivity a = Host.launch(tap);
    // push_NotiNo and push_vUrl lose their push_ prefix while link keeps its name, and org.json
    // writes each slash as \/.
    assertEquals("{\"NotiNo\":\"7\",\"vUrl\":\"https:\\/\\/x.test\\/v\",\"link\":\"app:\\/\\/l\"}",
        ok(a, UTILS, "getNotification", null));
    // A cold-start notification is handed out once: the second read is empty JSON, and nothing was
    // sent on the notification channel.
    assertEquals("{}", ok(a, UTILS, "getNotification", null));
    assertEquals(0, toDart(a, "tallalix.app.channels/notification_data").size());
  }

  @Test
  public void warmPushTapIsSentToDartAtOnce() {
    MainActivity a = Host.launch();
    // Delivered to the running activity, like a tap made while the app is already open.
    Host.newIntent(new Intent(a, MainActivity.class).putExtra("push_NotiNo", "8"));
    List<DartExecutor.Invocation> all = toDart(a, "tallalix.app.channels/notification_data");
    assertEquals(1, all.size());
    DartExecutor.Invocation sent = all.get(0);
    assertEquals("onNotification", sent.method);
    // Sent straight to Dart as onNotification and not kept, so getNotification is empty
    // afterwards.
    assertEquals("{\"NotiNo\":\"8\"}", sent.arguments);
    assertEquals("{}", ok(a, UTILS, "getNotification", null));
  }

  @Test
  public void prefMigrationReadsDefaultPreferences() {
    Context app = RuntimeEnvironment.getApplication();
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("token", "t1").putString("blank", "").putBoolean("on", true).putInt("n", 7).commit();
    MainActivity a = Host.launch();
    assertEquals(true, ok(a, PREFS, "hasMblToken", "token"));
    assertEquals("t1", ok(a, PREFS, "getStringValue", "token"));
    assertEquals(true, ok(a, PREFS, "getBoolValue", "on"));
    assertEquals(7, ok(a, PREFS, "getIntValue", "n"));
    // An empty string counts as no token.
    assertEquals(false, ok(a, PREFS, "hasMblToken", "blank"));
  }

  @Test
  public void prefMigrationMissingKeyGivesDefaultsAndWrongTypeAnError() {
    MainActivity a = Host.launch();
    // Missing keys give false, null, false and 0 rather than errors.
    assertEquals(false, ok(a, PREFS, "hasMblToken", "absent"));
    assertNull(ok(a, PREFS, "getStringValue", "absent"));
    assertEquals(false, ok(a, PREFS, "getBoolValue", "absent"));
    assertEquals(0, ok(a, PREFS, "getIntValue", "absent"));
    PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("n", 1).commit();
    // Reading an int key as a string answers the error code "error".
    assertEquals("error", Host.call(a, PREFS, "getStringValue", "n").code);
    assertEquals("notImplemented", Host.call(a, PREFS, "other", "n").status);
  }
}
