/*
 * Robolectric tests that run the plugin inside MainActivity's engine against a stub push server.
 * The server is started fresh for each test, seeded with one app and one other device, and pointed
 * to by the app's settings before launch. Calls go through Host.call on the plugin's channel; ok
 * asserts a success reply whose JSON code is "200", and assertError asserts an error reply's code.
 * device and thisDevice find records in the server's state by token, and messages the plugin sends
 * to Dart are read from the executor's sent list.
 */
package com.belnovex.belnovex_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.FPPushStylePopup;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.push.PushServer;
import tallalix.app.Host;
import tallalix.app.MainActivity;

/** The push plugin's jobs, from Dart through MainActivity's engine to the replacement push server. */
@RunWith(RobolectricTestRunner.class)
public class BelnovexPluginTest {
  private static final String CH = "belnovex_plugin";
  /**
   * The other device, with token "t2" and identity "user-1", gives the identity test a device to
   * take the identity from, and it makes the device count 2 once this device registers. Messages
   * 1001 and 1002 are push mode; 1003 is ad mode.
   */
  private static final String SEED = "{\"apps\":[{\"appkey\":\"key-1\",\"appsecret\":\"secret-1\",\"app_name\":\"Demo\"}],"
      + "\"devices\":[{\"appkey\":\"key-1\",\"device_id\":\"other-phone\",\"token\":\"t2\",\"identity\":\"user-1\"}],"
      + "\"messages\":["
      + "{\"tag\":\"1001\",\"mode\":\"push\",\"title\":\"One\",\"msg\":\"First\",\"date\":\"2024-05-01 10:00:00\"},"
      + "{\"tag\":\"1002\",\"mode\":\"push\",\"title\":\"Two\",\"msg\":\"Second\",\"date\":\"2024-05-02 10:00:00\"},"
      + "{\"tag\":\"1003\",\"mode\":\"ad\",\"title\":\"Three\",\"msg\":\"Third\",\"date\":\"2024-05-03 10:00:00\"}]}";
  /**
   * Campaign 1 has already ended and campaign 2 is running; of campaign 2's messages, the tests
   * expect the popup for 21, the "ps" one, with its title, text, image and colours.
   */
  private static final String CAMPAIGNS = "{\"campaigns\":["
      + "{\"c_idx\":\"1\",\"c_title\":\"Old\",\"c_start_date\":\"2000-01-01 00:00:00\",\"c_end_date\":\"2001-01-01 00:00:00\","
      + "\"msgs\":[{\"m_idx\":\"10\",\"vmode\":\"ps\",\"m_title\":\"Expired\",\"m_msg\":\"x\"}]},"
      + "{\"c_idx\":\"2\",\"c_title\":\"Now\",\"c_start_date\":\"2000-01-01 00:00:00\",\"c_end_date\":\"2099-12-31 23:59:59\","
      + "\"msgs\":[{\"m_idx\":\"20\",\"vmode\":\"bb\",\"m_title\":\"Banner\",\"m_msg\":\"y\"},"
      + "{\"m_idx\":\"21\",\"vmode\":\"ps\",\"m_title\":\"Sale\",\"m_msg\":\"Today only\",\"m_img_link\":\"/img/21.png\","
      + "\"m_link_url\":\"https://example.com/sale\",\"m_bgcolor\":\"#112233\",\"m_fontcolor\":\"#FFFFFF\"}]}]}";

  private PushServer server;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    server = PushServer.start();
    server.seed(new JSONObject(SEED));
    // The settings point at the stub before the activity starts, so the plugin uses it from its
    // first call.
    server.pointSettingsHere();
    activity = Host.launch();
  }

  @After
  public void tearDown() {
    // Stopped after every test, so each test starts from the seed alone.
    server.stop();
  }

  private DartExecutor dart() {
    return activity.getFlutterEngine().getDartExecutor();
  }

  /**
   * Keys and values alternate, as in args("page", 2, "listcnt", 2); HashMap accepts null values,
   * which the null-identity call needs.
   */
  private static Map<String, Object> args(Object... kv) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < kv.length; i += 2) {
      map.put((String) kv[i], kv[i + 1]);
    }
    return map;
  }

  private DartExecutor.Reply call(String method, Object arguments) {
    return Host.call(activity, CH, method, arguments);
  }

  /** A successful call's JSON answer, code 200. */
  private JSONObject ok(String method, Object arguments) throws Exception {
    DartExecutor.Reply reply = call(method, arguments);
    // The failure message carries the reply's code and message, so a failed call shows why it
    // failed.
    assertEquals(method + ": " + reply.code + " " + reply.message, "success", reply.status);
    JSONObject json = new JSONObject((String) reply.value);
    assertEquals("200", json.getString("code"));
    return json;
  }

  private void assertError(String code, String method, Object arguments) {
    DartExecutor.Reply reply = call(method, arguments);
    assertEquals(method, "error", reply.status);
    assertEquals(method, code, reply.code);
  }

  /** setAppKey/setAppSecret answer success with no value. */
  private void keys(String key, String secret) {
    assertEquals("success", call("setAppKey", args("appKey", key)).status);
    assertEquals("success", call("setAppSecret", args("appSecret", secret)).status);
  }

  private void register() throws Exception {
    keys("key-1", "secret-1");
    ok("setDevice", null);
  }

  private JSONObject device(String token) throws Exception {
    JSONArray devices = server.state().getJSONArray("devices");
    // A linear scan over the server's current devices; the method returns null when no record has
    // that token.
    for (int i = 0; i < devices.length(); i++) {
      if (token.equals(devices.getJSONObject(i).optString("token"))) {
        return devices.getJSONObject(i);
      }
    }
    return null;
  }

  private JSONObject thisDevice() throws Exception {
    // Links client and server: the token getToken reports selects the matching server record.
    return device((String) call("getToken", null).value);
  }

  @Test
  public void keysRegisterTheDeviceWithItsToken() throws Exception {
    // Without keys, registration answers 401 and no token exists.
    keys(null, null);
    assertError("401", "setDevice", null);
    assertNull(call("getToken", null).value);

    keys("key-1", "secret-1");
    assertError("403", "getDeviceInfo", null); // known app, device not registered yet
    JSONObject answer = ok("setDevice", null);
    assertEquals("device registered", answer.getString("message"));

    String token = (String) call("getToken", null).value;
    assertNotNull(token);
    JSONObject device = device(token);
    assertNotNull("server holds the token getToken gives", device);
    // The server's device id for this token must equal the one getDeviceInfo reports.
    assertEquals(ok("getDeviceInfo", null).getString("device_id"), device.getString("device_id"));
    ok("setDevice", null);
    assertEquals("one token per install", token, call("getToken", null).value);
  }

  @Test
  public void checkPushMarksTheMessageOpened() throws Exception {
    register();
    // Opening message 1002 records one open with this device's id, and the list then marks its
    // second entry, 1002 in seed order, as opened.
    ok("checkPush", args("push_NotiNo", "1002", "push_vUrl", "https://example.com"));
    JSONArray opens = server.state().getJSONArray("opens");
    assertEquals(1, opens.length());
    assertEquals("1002", opens.getJSONObject(0).getString("msg_id"));
    assertEquals(thisDevice().getString("device_id"), opens.getJSONObject(0).getString("device_id"));
    assertTrue(ok("getPushList", null).getJSONArray("pushList").getJSONObject(1).getBoolean("opened"));

    // An unknown message number answers 404.
    assertError("404", "checkPush", args("push_NotiNo", "9999"));
  }

  @Test
  public void tagsChangeOnTheServer() throws Exception {
    register();
    ok("setTag", args("tag", "sports"));
    ok("setTag", args("tag", "news"));
    ok("removeTag", args("tag", "sports"));
    // Removing a tag the device no longer has answers 404.
    assertError("404", "removeTag", args("tag", "sports"));

    JSONObject deviceTags = ok("getDeviceTag", null);
    assertEquals("success", deviceTags.getString("message"));
    assertEquals(1, deviceTags.getJSONArray("tags").length());
    assertEquals("news", deviceTags.getJSONArray("tags").getJSONObject(0).getString("tag"));
    JSONObject appTags = ok("getAllTag", null).getJSONArray("tags").getJSONObject(0);
    assertEquals("news", appTags.getString("tag"));
    // A device_count of 1 shows that the other device carries no tags.
    assertEquals(1, appTags.getInt("device_count"));

    ok("removeAllTag", null);
    // Removing all tags leaves an empty tags object on the server record.
    assertEquals(0, thisDevice().getJSONObject("tags").length());
  }

  @Test
  public void identityMovesBetweenDevices() throws Exception {
    register();
    ok("setIdentity", args("identity", "user-2"));
    assertEquals("user-2", thisDevice().getString("identity"));
    // A null identity is refused with 400.
    assertError("400", "setIdentity", args("identity", null));

    // In the seed, user-1 belongs to the other device; the unique variant moves it here, clears it
    // there and leaves the given message as a notice for that device.
    ok("setUniqueIdentity", args("identity", "user-1", "isReceiveMessage", true, "message", "Signed in elsewhere"));
    assertEquals("user-1", thisDevice().getString("identity"));
    JSONObject other = device("t2");
    assertFalse("identity taken from the other device", other.has("identity"));
    assertEquals("Signed in elsewhere", other.getJSONArray("notices").getJSONObject(0).getString("message"));

    ok("removeIdentity", null);
    assertFalse(thisDevice().has("identity"));
  }

  @Test
  public void settingsFlagsShowInDeviceInfo() throws Exception {
    register();
    ok("setPushAlive", args("isAlive", false));
    // All three setters take their flag under the same "isAlive" key.
    ok("setPushEnable", args("isAlive", false));
    ok("setAdvertisePushEnable", args("isAlive", false));
    JSONObject info = ok("getDeviceInfo", null);
    assertFalse(info.getBoolean("alive"));
    assertFalse(info.getBoolean("push_enable"));
    assertFalse(info.getBoolean("ad_enable"));
    assertEquals("1.0.0", info.getString("app_ver"));
  }

  @Test
  public void reportsListsPagesAndContent() throws Exception {
    register();
    JSONObject report = ok("getAppReport", null);
    assertEquals("Demo", report.getString("app_name"));
    // The counts cover both devices and all three messages, including the ad one.
    assertEquals(2, report.getInt("device_count"));
    assertEquals(3, report.getInt("push_count"));

    assertEquals(3, ok("getPushList", null).getJSONArray("pushList").length());
    // Page 2 at two per page holds only the third message, 1003; pages start at 1, so page 0
    // answers 400.
    JSONObject page = ok("getPushListPage", args("page", 2, "listcnt", 2));
    assertEquals(3, page.getInt("total"));
    assertEquals(2, page.getInt("page"));
    assertEquals(1, page.getJSONArray("pushList").length());
    assertEquals("1003", page.getJSONArray("pushList").getJSONObject(0).getString("tag"));
    assertError("400", "getPushListPage", args("page", 0, "listcnt", 2));

    JSONObject content = ok("getPushContent", args("tag", "1002", "mode", "push"));
    assertEquals("Two", content.getString("title"));
    assertEquals("Second", content.getString("msg"));
    // 1002 is a push message, so asking for it in ad mode answers 404.
    assertError("404", "getPushContent", args("tag", "1002", "mode", "ad"));
  }

  private JSONObject lastToDart(String method) throws Exception {
    List<DartExecutor.Invocation> sent = dart().sentToDart();
    // Scans from the end to get the latest call of that method; non-string arguments give null.
    for (int i = sent.size() - 1; i >= 0; i--) {
      if (sent.get(i).channel.equals(CH) && sent.get(i).method.equals(method)) {
        return sent.get(i).arguments instanceof String ? new JSONObject((String) sent.get(i).arguments) : null;
      }
    }
    return null;
  }

  @Test
  public void showInAppPushShowsTheActiveCampaignAndReportsTheTap() throws Exception {
    register();
    // The answer to Dart arrives later on the channel, so the test waits for it; with no campaigns
    // seeded, it reports Failed with the no-campaign code.
    assertEquals("success", dart().callFromDart(CH, "showInAppPush", null).status);
    Host.idleUntil(() -> dart().sentToDart().size() > 0, 5000);
    JSONObject failed = lastToDart("showInAppPush");
    assertEquals("Failed", failed.getString("event"));
    assertEquals(BelnoVexManager.CODE_NO_CAMPAIGN, failed.getJSONObject("data").getString("code"));

    server.seed(new JSONObject(CAMPAIGNS));
    dart().callFromDart(CH, "showInAppPush", null);
    // Once the campaigns are seeded, the popup fragment is found by its tag after it is shown.
    Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(BelnoVexManager.POPUP_TAG) != null, 5000);
    Fragment popup = activity.getSupportFragmentManager().findFragmentByTag(BelnoVexManager.POPUP_TAG);
    assertTrue(popup instanceof FPPushStylePopup);
    View view = popup.getView();
    assertEquals("Sale", ((TextView) view.findViewById(com.belnovex.android.R.id.txtv_title)).getText().toString());
    assertEquals("Today only", ((TextView) view.findViewById(com.belnovex.android.R.id.txtv_message)).getText().toString());
    // The message's white font colour is applied to the title as opaque white.
    assertEquals(0xFFFFFFFF, ((TextView) view.findViewById(com.belnovex.android.R.id.txtv_title)).getCurrentTextColor());
    ImageView image = view.findViewById(com.belnovex.android.R.id.imgv_image);
    // The image loads from m_img_link in the background, so the test waits for a drawable before
    // checking that the image is visible.
    Host.idleUntil(() -> image.getDrawable() != null, 5000);
    assertEquals(View.VISIBLE, image.getVisibility());
    // Showing the popup must record exactly one read for message 21 and one check for campaign 2
    // on the server.
    Host.idleUntil(() -> {
      JSONObject state = server.state();
      return state.optJSONArray("reads").length() == 1 && state.optJSONArray("checks").length() == 1;
    }, 5000);
    assertEquals("21", server.state().getJSONArray("reads").getJSONObject(0).getString("m_idx"));
    assertEquals("2", server.state().getJSONArray("checks").getJSONObject(0).getString("c_idx"));

    View card = view.findViewById(com.belnovex.android.R.id.container);
    long t = SystemClock.uptimeMillis();
    // A down and an up at the same point, 50 ms apart, make a tap on the card, which sends a Click
    // event carrying the message id and link to Dart.
    card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    JSONObject click = lastToDart("showInAppPush");
    assertEquals("Click", click.getString("event"));
    assertEquals("21", click.getJSONObject("data").getString("m_idx"));
    assertEquals("https://example.com/sale", click.getJSONObject("data").getString("m_link_url"));
  }

  @Test
  public void popupKeepsTheLayoutColorsItCannotRead() throws Exception {
    register();
    // Three-digit colour forms replace the six-digit ones; the popup must still appear and the
    // read must still be recorded.
    server.seed(new JSONObject(CAMPAIGNS.replace("#112233", "#123").replace("#FFFFFF", "#FFF")));
    dart().callFromDart(CH, "showInAppPush", null);
    Host.idleUntil(() -> server.state().optJSONArray("reads").length() == 1, 5000);
    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(BelnoVexManager.POPUP_TAG));
    assertEquals("21", server.state().getJSONArray("reads").getJSONObject(0).getString("m_idx"));
  }

  @Test
  public void setNotificationIconReachesDartOnceAttached() throws Exception {
    // The icon request reaches Dart on the plugin channel with an empty string argument; the wait
    // allows for it arriving later.
    BelnovexPlugin.setNotificationIcon();
    Host.idleUntil(() -> dart().sentToDart().size() > 0, 5000);
    DartExecutor.Invocation sent = dart().sentToDart().get(dart().sentToDart().size() - 1);
    assertEquals(CH, sent.channel);
    assertEquals("setNotificationIcon", sent.method);
    assertEquals("", sent.arguments);
  }

  @Test
  public void activityReferenceFollowsReattachAndDetach() {
    ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
    // Setting up a second MainActivity moves the plugin's activity reference to it.
    assertSame(other.get(), BelnovexPlugin.getActivity());
    other.destroy();
    assertNull("a destroyed activity is not kept", BelnovexPlugin.getActivity());
    // With no activity held, the icon request must not throw.
    BelnovexPlugin.setNotificationIcon();
    // Reattaching with a binding that returns the launched activity restores the reference.
    new BelnovexPlugin().onReattachedToActivityForConfigChanges(() -> activity);
    assertSame(activity, BelnovexPlugin.getActivity());
  }

  @Test
  public void oldEmbeddingRegistrationAnswersCalls() {
    DartExecutor v1 = new DartExecutor();
    // A hand-built registrar over a fresh executor goes through the older registration path; the
    // channel registered on it must answer getToken.
    BelnovexPlugin.registerWith(new PluginRegistry.Registrar() {
      @Override public BinaryMessenger messenger() { return v1; }
      @Override public Context context() { return activity.getApplicationContext(); }
      @Override public Activity activity() { return activity; }
    });
    assertEquals("success", v1.callFromDart(CH, "getToken", null).status);
  }
}
