/*
 * Exercises PushManager directly through SelveDexFacade.core. It covers push tokens and enable
 * flags, do-not-disturb and SDK status gating, notifications as seen by Robolectric's
 * ShadowNotificationManager, subscription status and the user id property posted to the CI update
 * endpoint, and fetching and deleting action history. State is written into the core's data
 * registry with store, messages are delivered with push, and changes that should be recorded are
 * counted as set_push events before and after, with the dispatcher flushed each time.
 */
package tallalix.app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import app.selvedex.facade.SelveDexFacade;

import com.google.firebase.messaging.RemoteMessage;

import io.selvedex.sdk.core.ObserverRegistry;
import io.selvedex.sdk.disabled.PushManager;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.storage.DataRegistryKey;
import io.selvedex.sdk.storage.DataUnit;
import io.selvedex.sdk.ui.push.models.PushEvent;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import model.ErrorResult;
import model.ErrorResultWithCode;
import model.ErrorResultWithId;
import tallalix.app.MainActivity;

/** PushManager's push settings and delivery, subscription status, CI property and action history. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsPushTest extends AnalyticsFixture {

    static PushManager core() {
        return SelveDexFacade.core;
    }

    static void store(DataRegistryKey key, Object value) {
        // Writes a DataUnit straight into the core's data registry; callers read the effect back
        // right after, so the submit takes hold before it returns.
        core().getDataRegistry().submit(new DataUnit(key, value, 5, "test", true));
    }

    int setPushEvents() {
        // Flushes first so set_push events still queued are counted; callers compare this count
        // before and after a change.
        flushAll();
        return events("set_push").size();
    }

    static ShadowNotificationManager notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The extra arguments are key/value pairs read two at a time, so they must come in pairs.
     * notificationId is also the id used to read the notification back, e.g. push("41") with
     * getNotification(41).
     */
    static void push(String id, String... more) {
        Map<String, String> data = new java.util.HashMap<>();
        data.put("notificationId", id);
        data.put("title", "Title " + id);
        for (int i = 0; i < more.length; i += 2) data.put(more[i], more[i + 1]);
        core().onMessageReceived(RuntimeEnvironment.getApplication(), new RemoteMessage("sender", 1, 1, data));
        // Idling the main looper lets notification work posted there finish before the test
        // inspects the shadow manager.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String hhmm(Calendar c, int addMinutes) {
        Calendar t = (Calendar) c.clone();
        t.add(Calendar.MINUTE, addMinutes);
        // Formats HHmm, so two calls concatenate into an eight-digit start and end range such as
        // 09301130.
        return String.format("%02d%02d", t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE));
    }

    @Test
    public void aNewPushTokenIsStoredAndRecordedOnce() throws Exception {
        resume();
        int before = setPushEvents();
        // The repeated token and the empty string leave the stored token as token-1 and add only
        // one set_push event.
        core().setRegistrationId("token-1");
        core().setRegistrationId("token-1");
        core().setRegistrationId("");
        assertEquals("token-1", core().getDataRegistry().get(DataRegistryKey.STRING_REGISTRATION_ID, (String) null));
        assertEquals(before + 1, setPushEvents());
        assertEquals("the upload tells the server the token", "token-1", lastUpload().getString("push_token"));
    }

    JSONObject lastUpload() {
        // Reads the body of the last bulk upload the server recorded.
        List<stubs.analytics.AnalyticsServer.Request> uploads = server.requests("/api/v6/event/bulk/");
        return uploads.get(uploads.size() - 1).json();
    }

    @Test
    public void pushEnableAndTheOsStateAreStoredAndRecordedOnChange() throws Exception {
        resume();
        assertTrue("the resume reported the OS state", core().isOsPushEnabled());
        int before = setPushEvents();
        // Each change is made twice, yet only the first call counts, so before + 2 is one event
        // for the enable flag and one for the OS flag.
        core().setPushEnabled(true);
        core().setPushEnabled(true);
        assertTrue(core().isPushEnabled());
        // Notifying PUSH_ENABLE with false updates isOsPushEnabled and stores
        // BOOLEAN_IS_PUSH_ENABLE_OS as false.
        ObserverRegistry.PUSH_ENABLE.notify(false);
        ObserverRegistry.PUSH_ENABLE.notify(false);
        assertFalse(core().isOsPushEnabled());
        assertFalse(core().getDataRegistry().get(DataRegistryKey.BOOLEAN_IS_PUSH_ENABLE_OS, true));
        assertEquals(before + 2, setPushEvents());
        assertTrue(lastUpload().getBoolean("push_enable"));
        assertFalse(lastUpload().getBoolean("os_push_enable"));
    }

    @Test
    public void doNotDisturbAndSdkStatusDecideWhetherPushesShow() {
        resume();
        drain();
        Calendar now = Calendar.getInstance();
        // A range from an hour ago to an hour ahead covers now, but it has no effect until the
        // enable flag is stored.
        store(DataRegistryKey.STRING_DO_NOT_DISTURB_TIME_RANGE, hhmm(now, -60) + hhmm(now, 60));
        assertFalse("off until enabled", core().isDoNotDisturbActive());
        store(DataRegistryKey.BOOLEAN_IS_DO_NOT_DISTURB_ENABLE, true);
        assertTrue(core().isDoNotDisturbActive());
        assertFalse(core().canShowPush());
        // Moving the range to start an hour from now leaves now outside it, so pushes can show
        // again.
        store(DataRegistryKey.STRING_DO_NOT_DISTURB_TIME_RANGE, hhmm(now, 60) + hhmm(now, 120));
        assertFalse(core().isDoNotDisturbActive());
        assertTrue(core().canShowPush());
        // A stored SDK status of pause blocks pushes even outside do-not-disturb.
        store(DataRegistryKey.STRING_SDK_STATUS, "pause");
        assertFalse(core().canShowPush());
    }

    @Test
    public void rangesAcrossMidnightHoldOnTheLastDayOfAMonth() {
        // The range 22:00 to 07:00 wraps past midnight: 01:00 and 23:00 fall inside and 12:00
        // outside. Every date is on day 31, so a check that rolled the end time into the next day
        // would cross a month boundary.
        assertTrue(core().isTimeInRange(at(31, 1, 0), at(31, 22, 0), at(31, 7, 0)));
        assertTrue(core().isTimeInRange(at(31, 23, 0), at(31, 22, 0), at(31, 7, 0)));
        assertFalse(core().isTimeInRange(at(31, 12, 0), at(31, 22, 0), at(31, 7, 0)));
    }

    static Date at(int day, int hour, int minute) {
        // The deprecated Date constructor counts the year from 1900 and the month from zero;
        // seconds are fixed at 30.
        return new Date(124, Calendar.JANUARY, day, hour, minute, 30);
    }

    @Test
    public void aPushMessageIsShownOnceAndListed() {
        resume();
        // The deeplink becomes the data of the content intent, which resolves to MainActivity.
        push("41", "body", "Hello", "deeplink", "tallalix://sale/9051");
        assertEquals(1, notifications().size());
        Notification shown = notifications().getNotification(41);
        assertEquals("Title 41", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("tallalix://sale/9051", tap.getDataString());
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        // A second message with the same notificationId leaves the shown notification unchanged
        // and adds no second PushEvent.
        push("41", "body", "Again");
        assertSame(shown, notifications().getNotification(41));
        List<PushEvent> events = core().getPushEvents();
        assertEquals(1, events.size());
        assertEquals(41, events.get(0).eventId);
        assertTrue(events.get(0).notificationTime > 0);

        // With the SDK status set to stop, a push with a new id produces no notification.
        store(DataRegistryKey.STRING_SDK_STATUS, "stop");
        push("42");
        assertNull("nothing shows while the SDK is unavailable", notifications().getNotification(42));
    }

    @Test
    public void colourAndPushPropertiesShapeTheNextNotification() {
        resume();
        // The colour applies only to messages whose kind is sale, so id 52 with kind news keeps
        // COLOR_DEFAULT; the priority and visibility apply to the notifications that follow.
        core().setNotificationColor("kind", "sale", SelveDexFacade.Color.RED);
        core().setPushProperties(NotificationCompat.PRIORITY_HIGH, NotificationCompat.VISIBILITY_PUBLIC);
        push("51", "kind", "sale");
        push("52", "kind", "news");
        Notification sale = notifications().getNotification(51);
        assertEquals(Color.RED, sale.color);
        assertEquals(NotificationCompat.PRIORITY_HIGH, sale.priority);
        assertEquals(NotificationCompat.VISIBILITY_PUBLIC, sale.visibility);
        assertEquals(Notification.COLOR_DEFAULT, notifications().getNotification(52).color);
    }

    @Test
    public void subscriptionStatusReachesTheServerForTheUser() throws Exception {
        resume();
        List<Object> answers = new CopyOnWriteArrayList<>();
        SubscriptionStatus status = new SubscriptionStatus(new JSONObject().put("marketing", false));
        core().setSubscriptionStatus(status, answers::add);
        core().getSubscriptionStatus(answers::add);
        core().setSubscriptionStatus(null, answers::add);
        // Before login, set and get answer -254 and a null status answers -253, all synchronously,
        // since no wait comes before these checks.
        assertEquals(-254, ((ErrorResultWithCode) answers.get(0)).code);
        assertEquals(-254, ((ErrorResultWithId) answers.get(1)).code);
        assertEquals(-253, ((ErrorResultWithCode) answers.get(2)).code);

        SelveDexFacade.login("alice");
        answers.clear();
        core().setSubscriptionStatus(status, answers::add);
        core().getSubscriptionStatus(answers::add);
        // After login both calls go to the server, so the answers arrive later; both carry status
        // 0.
        waitFor("two answers", () -> answers.size() == 2);
        assertEquals(0, ((ErrorResultWithCode) answers.get(0)).status);
        assertEquals(0, ((ErrorResultWithId) answers.get(1)).status);
        List<stubs.analytics.AnalyticsServer.Request> sent = server.requests("/api/v1/users/ci/update");
        assertEquals("alice", sent.get(0).json().getString("user_id"));
        assertFalse(sent.get(0).json().getJSONObject("subscription_status").getBoolean("marketing"));
        // The set is a JSON body for the user, and the get is a GET with user_id in the query
        // string.
        assertEquals("GET", sent.get(1).method);
        assertTrue(sent.get(1).query.contains("user_id=alice"));

        // Seeding a 503 for the GET makes the next fetch answer with status -1 and code 503.
        server.seed(new JSONObject().put("statusCodes", new JSONObject().put("GET /api/v1/users/ci/update", 503)));
        AtomicReference<ErrorResultWithId> refused = new AtomicReference<>();
        core().getSubscriptionStatus(refused::set);
        waitFor("refusal", () -> refused.get() != null);
        assertEquals(-1, refused.get().status);
        assertEquals(503, refused.get().code);
    }

    @Test
    public void theKakaoIdReachesTheServerForTheUser() throws Exception {
        resume();
        List<ErrorResult> answers = new CopyOnWriteArrayList<>();
        // Before login the id setter answers -254; after login an empty id answers -253, both
        // without waiting.
        SelveDexFacade.setKakaoIdWithCallback("kakao-7", answers::add);
        SelveDexFacade.login("bob");
        SelveDexFacade.setKakaoIdWithCallback("", answers::add);
        assertEquals(-254, answers.get(0).code);
        assertEquals(-253, answers.get(1).code);

        SelveDexFacade.setKakaoIdWithCallback("kakao-7", answers::add);
        // The setter without a callback also posts, so the second request carries the new id under
        // properties for the logged-in user.
        SelveDexFacade.setKakaoId("kakao-8");
        waitFor("two requests", () -> server.requests("/api/v1/users/ci/update").size() == 2);
        assertEquals(0, answers.get(2).status);
        JSONObject sent = server.requests("/api/v1/users/ci/update").get(1).json();
        assertEquals("bob", sent.getString("user_id"));
        assertEquals("kakao-8", sent.getJSONObject("properties").getString("abx:kakao_id"));
    }

    @Test
    public void actionHistoryIsFetchedAndDeletedOnTheServer() throws Exception {
        // The server returns this seeded list for the history request, and the fetched items keep
        // its order.
        server.seed(new JSONObject().put("actionHistory", new JSONArray()
                .put(new JSONObject().put("name", "purchase")).put(new JSONObject().put("name", "view"))));
        resume();
        String device = core().getDeviceId();
        AtomicReference<Result<List<ActionHistory>>> fetched = new AtomicReference<>();
        core().fetchActionHistory(device, ActionHistoryIdType.DEVICE_ID, Arrays.asList("purchase", "view"), fetched::set);
        waitFor("history", () -> fetched.get() != null);
        assertEquals(2, value(fetched.get()).size());
        assertEquals("purchase", value(fetched.get()).get(0).data.getString("name"));
        assertEquals("view", server.requests("/api/v6/ActionHistory/List").get(0).json().getJSONArray("event_names").getString(1));

        AtomicReference<Result<Empty>> deleted = new AtomicReference<>();
        // The delete is a DELETE on a path holding the device id; afterwards a fetch with null
        // event names returns an empty list.
        core().deleteAllActionHistory(device, ActionHistoryIdType.DEVICE_ID, deleted::set);
        waitFor("delete", () -> deleted.get() != null);
        assertTrue(deleted.get().isSuccess());
        assertEquals("DELETE", server.requests("/api/v6/actionhistory/YOUR_APP_KEY/device/" + device).get(0).method);
        fetched.set(null);
        core().fetchActionHistory(device, ActionHistoryIdType.DEVICE_ID, null, fetched::set);
        waitFor("history", () -> fetched.get() != null);
        assertTrue(value(fetched.get()).isEmpty());

        AtomicReference<Result<Empty>> reset = new AtomicReference<>();
        // The facade's reset answers success; nothing else about it is checked here.
        SelveDexFacade.resetActionHistory(reset::set);
        waitFor("reset answer", () -> reset.get() != null);
        assertTrue(reset.get().isSuccess());
    }
}
