/*
 * Drives the SDK end to end under Robolectric: each test resumes an activity through App's
 * lifecycle callbacks, logs events through SelveDexFacade, then reads what the AnalyticsServer
 * received through the fixture's waitFor, flushAll and events helpers. Counting tests take a
 * baseline after flushAll instead of assuming an empty server. Tests that change the upload
 * intervals or the data listener restore them in finally blocks, because those settings live on
 * SelveDexFacade's static state and later tests expect the normal values.
 */
package tallalix.app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.selvedex.facade.SelveDexFacade;

import io.selvedex.sdk.core.AppComponentsImpl;
import io.selvedex.sdk.disabled.PushManager;
import io.selvedex.sdk.domain.model.EventData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tallalix.app.App;

/** Start, lifecycle and events, from App's start to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest extends AnalyticsFixture {

    @Test
    public void appStartsTheSdkOnceAndTheLifecycleReachesTheCore() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertTrue(SelveDexFacade.initialized);
        PushManager core = SelveDexFacade.core;
        assertNotNull(core);
        // Initialize is called again with other arguments; the assertSame after it shows the
        // existing core is kept, not rebuilt.
        SelveDexFacade.initializeWithApplication(RuntimeEnvironment.getApplication(), "k", "s");
        assertSame("a second initialize keeps the core", core, SelveDexFacade.core);
        assertSame(RuntimeEnvironment.getApplication(), core.context);

        // The foreground flag sits on the concrete AppComponentsImpl, so the cast is what exposes
        // foregroundState to the pause and resume checks below.
        AppComponentsImpl components = (AppComponentsImpl) core.components;
        resume();
        assertTrue(components.foregroundState.isForeground.get());
        sleep(20);
        activity.pause();
        assertFalse(components.foregroundState.isForeground.get());
        sleep(20);
        activity.resume();
        assertTrue(components.foregroundState.isForeground.get());
        sleep(20);
        activity.pause();
        // Clearing the field stops the fixture's @After from pausing this activity a second time,
        // since the test has already paused it.
        activity = null;
        // the pause uploads the session's events
        waitFor("session events", () -> !events("end_session").isEmpty() && !events("start_session").isEmpty());
        // Session records carry the abx namespace, the same one logAbxEvent events get below.
        assertEquals("abx", events("start_session").get(0).optString("namespace"));
        assertFalse(events("first_open").isEmpty());
    }

    @Test
    public void customAbxAndPagedEventsReachTheServerByCount() throws Exception {
        resume();
        flushAll();
        // The baseline is taken after flushAll, so the final check counts only the bulk posts
        // caused by this test's events.
        int posts = server.requests("/api/v6/event/bulk/YOUR_APP_KEY").size();
        SelveDexFacade.setEventUploadCountInterval(SelveDexFacade.EventUploadCountInterval.MIN);
        try {
            // MIN sets uploadSettings.countInterval to 10, which is why exactly ten queued events
            // below go out in one upload.
            assertEquals(10, ((AppComponentsImpl) SelveDexFacade.core.components).uploadSettings.countInterval);
            // A null name adds nothing to the ten counted events, and the last loop confirms no
            // uploaded event lacks a name.
            SelveDexFacade.logCustomEvent(null);
            // Only two of these four attributes survive: "Item Name" becomes item_name, while the
            // overlong key and the punctuation-only "!!" are dropped, as props.length() == 2
            // shows.
            SelveDexFacade.EventAttributes attrs = new SelveDexFacade.EventAttributes()
                    .put("Item Name", "shoe").put("price", 12.5)
                    .put("this_key_is_far_too_long_to_be_kept_by_the_sdk_at_all", 1).put("!!", 2);
            SelveDexFacade.logCustomEventWithAttributes("purchase", attrs);
            SelveDexFacade.logAbxEvent("abx_evt", new JSONObject().put("a", 1));
            List<SelveDexFacade.CommerceProduct> products = new ArrayList<>();
            // The 250 products are split into pages of 100, so pages of 100, 100 and 50 items make
            // three view_list events, and each page carries the shared list property.
            for (int i = 0; i < 250; i++) products.add(new SelveDexFacade.CommerceProduct().setProductId("p" + i));
            SelveDexFacade.logEventWithPaging(products, "view_list", new JSONObject().put("list", "home"));
            for (int i = 0; i < 5; i++) SelveDexFacade.logCustomEvent("tap");
            // 1 + 1 + 3 pages + 5 = 10 queued events: the count interval uploads them at once
            waitFor("count upload", () -> events("tap").size() == 5);
        } finally {
            SelveDexFacade.setEventUploadCountInterval(SelveDexFacade.EventUploadCountInterval.NORMAL);
        }
        // Exactly one more bulk post shows the ten events went out together, not one by one.
        assertEquals(posts + 1, server.requests("/api/v6/event/bulk/YOUR_APP_KEY").size());

        JSONObject purchase = events("purchase").get(0);
        assertEquals("custom", purchase.getString("namespace"));
        JSONObject props = purchase.getJSONObject("properties");
        // Uploaded values are typed strings of the form type:value, e.g. string:shoe and
        // double:12.5.
        assertEquals("string:shoe", props.getString("item_name"));
        assertEquals("double:12.5", props.getString("price"));
        assertEquals(2, props.length());

        assertEquals("abx", events("abx_evt").get(0).getString("namespace"));
        List<JSONObject> pages = events("view_list");
        assertEquals(3, pages.size());
        assertEquals(100, pages.get(0).getJSONObject("properties").getJSONArray("items").length());
        assertEquals(50, pages.get(2).getJSONObject("properties").getJSONArray("items").length());
        assertEquals("string:home", pages.get(2).getJSONObject("properties").getString("list"));
        for (JSONObject e : server.events()) assertFalse(e.isNull("event_name"));
    }

    @Test
    public void theEventDataListenerGetsEachRecordedEvent() throws Exception {
        List<EventData> got = new CopyOnWriteArrayList<>();
        // The listener is cleared in finally, before the assertions run, so both events must reach
        // it during the log calls themselves.
        SelveDexFacade.eventDataListener = got::add;
        try {
            resume();
            SelveDexFacade.logCustomEvent("cart_view");
            SelveDexFacade.logCustomEventWithAttributes("buy", new SelveDexFacade.EventAttributes().put("sku", "a1"));
        } finally {
            SelveDexFacade.eventDataListener = null;
        }
        EventData buy = got.stream().filter(e -> "buy".equals(e.eventName)).findFirst().get();
        assertEquals("custom", buy.namespace);
        // EventData properties use the same type:value string form as the upload.
        assertEquals("string:a1", buy.properties.get("sku"));
        assertTrue(got.stream().anyMatch(e -> "cart_view".equals(e.eventName)));
    }

    @Test
    public void attributesAreLimitedToMaxPropertyKeys() throws Exception {
        SelveDexFacade.EventAttributes attrs = new SelveDexFacade.EventAttributes();
        for (int i = 0; i < 120; i++) attrs.put("k" + i, i);
        // 120 keys are put, and toJson keeps only as many as the core's getMaxPropertyKeys allows.
        assertEquals(SelveDexFacade.core.getMaxPropertyKeys(), attrs.toJson("custom event").length());
    }

    @Test
    public void theTimeIntervalUploadsQueuedEvents() {
        resume();
        flushAll();
        // With the MIN time interval nothing leaves during the real 200 ms sleep. Only advancing
        // the Robolectric main looper by 30 seconds of virtual time fires the timed upload.
        SelveDexFacade.setEventUploadTimeInterval(SelveDexFacade.EventUploadTimeInterval.MIN);
        try {
            SelveDexFacade.logCustomEvent("timed");
            sleep(200);
            assertTrue(events("timed").isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
            waitFor("timed upload", () -> events("timed").size() == 1);
        } finally {
            SelveDexFacade.setEventUploadTimeInterval(SelveDexFacade.EventUploadTimeInterval.NORMAL);
        }
    }
}
