/*
 * Drives the SDK's in-app message flow against a local AnalyticsServer seeded with nine campaigns:
 * each test launches MainActivity, fetches the campaigns through the facade core, opens one by id,
 * and inspects the InAppMessageView added under the activity's content view. Fetch and open answer
 * through callbacks, so the helpers store the result and poll with Host.idleUntil, while shown and
 * closeWith wait on the manager singleton's isShown flag before asserting. Recorded analytics
 * events are read back by flushing the dispatcher and filtering what the server received. The
 * facade's static listeners and the server are set in setUp and cleared in tearDown, so nothing
 * passes to the next test.
 */
package io.selvedex.sdk.inappmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.selvedex.facade.SelveDexFacade;

import io.selvedex.sdk.R;
import io.selvedex.sdk.disabled.EventDispatcherImpl;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.ui.inappmessage.InAppMessageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.analytics.AnalyticsServer;
import tallalix.app.Host;
import tallalix.app.MainActivity;

/** In-app messages from App's start: fetched from the stand-in server, opened, clicked, closed. */
@RunWith(RobolectricTestRunner.class)
public class InAppMessageTest {
    /**
     * Started fresh for every test in setUp and stopped in tearDown, so each test sees only its
     * own seeded campaigns and recorded events.
     */
    private AnalyticsServer server;
    /**
     * Set by launch and kept so tests can pause and resume the same activity; tearDown pauses it
     * only when non-null, which is why the orientation test clears it after destroying its
     * activities.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Collects one "id type arg closed" string per click listener call, in call order; the click
     * test compares it with an exact list.
     */
    private final List<String> clicks = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws JSONException {
        server = AnalyticsServer.start();
        server.pointSettingsHere();
        // Every campaign except m_broken and m_text gets this URL for both orientations, so images
        // are served by the same local server.
        String image = server.url() + "/images/campaign.png";
        // Nine campaigns in all, the count the fetch test expects. m_broken passes a null image
        // URL, and since org.json's put with a null value removes the key, it carries no image
        // URLs at all; actions with a null arg likewise carry no arg key.
        JSONArray campaigns = new JSONArray()
                .put(campaign("m_image", "modal", "image", image).put("image_click_action", action("img1", "close", null)))
                .put(campaign("m_broken", "modal", "image", null))
                .put(campaign("m_dual", "modal", "image", image).put("buttons", new JSONArray()
                        .put(button("Later", action("b6", "close", null)))
                        .put(button("Close", action("b7", "close", null)))))
                .put(campaign("m_text", "modal", "text", null).put("buttons", new JSONArray()
                        .put(button("OK", action("b1", "weblink_and_close", "https://example.com/x")))))
                .put(campaign("m_both", "modal", "image_and_text", image).put("buttons", new JSONArray()
                        .put(button("Go", action("b2", "deeplink_and_close", "tallalix://promo")))
                        .put(button("Close", action("b3", "close", null)))))
                .put(campaign("f_image", "full_screen", "image", image).put("buttons", new JSONArray()
                        .put(button("Close", action("b4", "close", null)))))
                .put(campaign("f_scroll", "full_screen", "scrollable_image", image))
                .put(campaign("f_text", "full_screen", "image_and_text", image))
                .put(campaign("f_today", "full_screen", "image", image).put("buttons", new JSONArray()
                        .put(button("Not today", action("b5", "dont_show_me_today_and_close", null)))));
        // The campaigns reach the SDK only through a fetch, either an explicit one or the one the
        // SDK makes on its own.
        server.seed(new JSONObject().put("inAppCampaigns", campaigns));
        // A null arg becomes the text "null" through string concatenation, which is why close
        // actions appear as "img1 close null true" in the expected click list.
        SelveDexFacade.inAppMessageClickListener = (id, type, arg, closed) -> clicks.add(id + " " + type + " " + arg + " " + closed);
    }

    @After
    public void tearDown() {
        // Tests that never launched, or that destroyed their activities and cleared controller,
        // skip the pause.
        if (controller != null) {
            sleep(20);
            controller.pause();
        }
        // The listeners are static on the facade and would otherwise stay set for the next test in
        // the same process.
        SelveDexFacade.inAppMessageClickListener = null;
        SelveDexFacade.inAppMessageAutoFetchListener = null;
        server.stop();
    }

    @Test
    public void fetchKeepsTheCampaignsAndTheAutoFetchListenerGetsTheSdksOwnFetch() throws JSONException {
        List<Result<Empty>> autoFetched = new CopyOnWriteArrayList<>();
        // Receives only the result of the fetch the SDK makes by itself, not of the explicit fetch
        // helper below.
        SelveDexFacade.inAppMessageAutoFetchListener = autoFetched::add;
        launch();
        // a session starts at each resume after a pause
        sleep(20);
        controller.pause();
        sleep(20);
        controller.resume();
        // Waits up to 5 s for that automatic fetch; if it never comes, the list stays empty and
        // the next assert fails.
        Host.idleUntil(() -> !autoFetched.isEmpty(), 5000);
        assertFalse(autoFetched.isEmpty());
        assertTrue(autoFetched.get(0).isSuccess());

        assertTrue(fetch().isSuccess());
        // Nine kept, one per campaign seeded in setUp, m_broken included even though it has no
        // image.
        assertEquals(9, dispatcher().inAppMessages.size());

        // a failed request answers an error and keeps what was kept
        server.seed(new JSONObject().put("statusCodes", new JSONObject().put("POST /api/v6/inappmessage/campaigns/get", 500)));
        // The seeded 500 for the campaigns endpoint makes this explicit fetch report failure.
        assertFalse(fetch().isSuccess());
        // The nine campaigns from the earlier fetch survive the failed request.
        assertEquals(9, dispatcher().inAppMessages.size());
    }

    @Test
    public void modalLayoutsShowTheirContentAndRecordTheImpression() {
        MainActivity activity = launch();
        assertTrue(fetch().isSuccess());
        // An id absent from the fetched campaigns answers failure, and nothing is shown.
        assertFalse("unknown id", open("nope").isSuccess());
        // a message without its image is not shown, and the next one can show
        assertTrue(open("m_broken").isSuccess());
        // Opening m_broken still answers success, so the test waits for the manager's isBusy flag
        // to drop before checking that no view was added; the later open of m_image then shows the
        // manager is free again.
        Host.idleUntil(() -> !InAppMessageManager.SingletonHolder.INSTANCE.isBusy.get(), 5000);
        assertNull(message(activity));

        assertTrue(open("m_image").isSuccess());
        InAppMessageView view = shown(activity);
        ImageView image = view.findViewById(R.id.com_selvedex_inappmessage_modal_imageview);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        // overlay_color "#80000000" is expected back unchanged as the container's 0x80000000
        // background.
        assertEquals(0x80000000, ((ColorDrawable) view.findViewById(R.id.com_selvedex_inappmessage_modal_container).getBackground()).getColor());
        // m_image has no buttons, so both the single and the dual button rows stay GONE.
        assertEquals(View.GONE, view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual).getVisibility());
        // While m_image is on screen, a second open answers failure.
        assertFalse("one message at a time", open("m_text").isSuccess());
        closeWith(activity, view, R.id.com_selvedex_inappmessage_modal_close_button);

        assertTrue(open("m_text").isSuccess());
        view = shown(activity);
        TextView title = view.findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
        assertEquals("Title m_text", title.getText().toString());
        // The six-digit "#FF0000" is expected with full alpha as 0xFFFF0000; bg_color "#0000FF"
        // and the button's "#111111" below follow the same rule, giving 0xFF0000FF and 0xFF111111.
        assertEquals(0xFFFF0000, title.getCurrentTextColor());
        assertEquals("Body m_text", ((TextView) view.findViewById(R.id.com_selvedex_inappmessage_modal_message_text)).getText().toString());
        assertEquals(0xFF0000FF, ((ColorDrawable) view.findViewById(R.id.com_adbirx_inappmessage_modal_text_and_button_layout).getBackground()).getColor());
        // With exactly one button, m_text uses the single-button row; m_both's two buttons below
        // fill the dual row in seeded order.
        Button ok = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_single);
        assertTrue(ok.isShown());
        assertEquals("OK", ok.getText().toString());
        assertEquals(0xFF111111, ok.getCurrentTextColor());
        closeWith(activity, view, R.id.com_selvedex_inappmessage_modal_close_button);

        assertTrue(open("m_both").isSuccess());
        view = shown(activity);
        assertNotNull(((ImageView) view.findViewById(R.id.com_selvedex_inappmessage_modal_imageview)).getDrawable());
        assertEquals("Title m_both", ((TextView) view.findViewById(R.id.com_selvedex_inappmessage_modal_header_text)).getText().toString());
        assertTrue(view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual).isShown());
        assertEquals("Go", ((Button) view.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_first)).getText().toString());
        assertEquals("Close", ((Button) view.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_second)).getText().toString());
        closeWith(activity, view, R.id.com_selvedex_inappmessage_modal_close_button);

        // Each shown message records an impression whose campaign id comes back prefixed with
        // "string:"; m_broken, never shown, is not expected.
        List<String> impressions = actionEvents("impression");
        assertTrue(impressions.toString(), impressions.containsAll(List.of("string:m_image", "string:m_text", "string:m_both")));
    }

    @Test
    public void aModalImageKeepsItsButtonsInBothOrientations() {
        // Each pass launches a new activity under new orientation qualifiers, so the layout is
        // inflated for that orientation.
        for (String orientation : List.of("port", "land")) {
            // The leading plus merges the orientation into the current qualifiers instead of
            // replacing them.
            RuntimeEnvironment.setQualifiers("+" + orientation);
            MainActivity activity = launch();
            assertTrue(fetch().isSuccess());
            assertTrue(open("m_dual").isSuccess());
            InAppMessageView view = shown(activity);
            View box = view.findViewById(R.id.com_adbirx_inappmessage_modal_text_and_button_layout);
            View image = view.findViewById(R.id.com_selvedex_inappmessage_modal_imageview);
            View buttons = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
            Button second = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_second);
            assertTrue(orientation, second.getHeight() > 0);
            // The text-and-button box must be exactly as tall as the image plus the dual button
            // row, with no extra space.
            assertEquals(orientation, box.getHeight(), image.getHeight() + buttons.getHeight());
            // Only in portrait is the image expected at equal width and height.
            if (orientation.equals("port")) assertEquals("the square image at its own height", image.getWidth(), image.getHeight());
            // The second button carries a close action, so the message is gone right after the
            // click.
            second.performClick();
            assertNull(message(activity));
            // The activity is fully ended before the next orientation launches another one.
            controller.pause().stop().destroy();
        }
        // The last activity is already destroyed, so tearDown must not pause it.
        controller = null;
    }

    @Test
    public void fullScreenLayoutsShowOverTheContentAndTheCloseButtonCloses() {
        MainActivity activity = launch();
        assertTrue(fetch().isSuccess());

        assertTrue(open("f_image").isSuccess());
        InAppMessageView view = shown(activity);
        // Full-screen messages fill the height of the content view.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        assertNotNull(((ImageView) view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_imageview)).getDrawable());
        assertEquals("Close", ((Button) view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_single)).getText().toString());
        closeWith(activity, view, R.id.com_selvedex_inappmessage_fullscreen_close_button);

        assertTrue(open("f_scroll").isSuccess());
        view = shown(activity);
        assertNotNull(((ImageView) view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_imageview)).getDrawable());
        // f_scroll has no buttons, so its single button row is GONE while its image still loads.
        assertEquals(View.GONE, view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single).getVisibility());
        closeWith(activity, view, R.id.com_selvedex_inappmessage_fullscreen_close_button);

        assertTrue(open("f_text").isSuccess());
        view = shown(activity);
        // The full-screen title uses its own view id but the same color parsing as the modal
        // title.
        TextView title = view.findViewById(R.id.com_selvedex_inappmessage_title);
        assertEquals("Title f_text", title.getText().toString());
        assertEquals(0xFFFF0000, title.getCurrentTextColor());
        closeWith(activity, view, R.id.com_selvedex_inappmessage_fullscreen_close_button);
        // Impressions are recorded for full-screen messages too.
        assertTrue(actionEvents("impression").contains("string:f_text"));
    }

    @Test
    public void clicksRecordTheEventDoTheActionAndReachTheClickListener() {
        MainActivity activity = launch();
        assertTrue(fetch().isSuccess());

        assertTrue(open("m_image").isSuccess());
        // m_image's image_click_action is a close action, so clicking the image itself dismisses
        // the message.
        shown(activity).findViewById(R.id.com_selvedex_inappmessage_modal_imageview).performClick();
        assertNull("close", message(activity));

        assertTrue(open("m_text").isSuccess());
        shown(activity).findViewById(R.id.com_selvedex_inappmessage_modal_button_single).performClick();
        // weblink_and_close starts an ACTION_VIEW for the seeded arg and also closes the message.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/x", web.getDataString());
        assertNull(message(activity));

        assertTrue(open("m_both").isSuccess());
        shown(activity).findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_first).performClick();
        Intent deeplink = shadowOf(activity).getNextStartedActivity();
        assertEquals("tallalix://promo", deeplink.getDataString());
        // The deeplink resolves back to MainActivity, so the app's own scheme is handled inside
        // the app.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(deeplink, 0).activityInfo.name);
        assertNull(message(activity));

        assertTrue(open("f_today").isSuccess());
        // dont_show_me_today_and_close closes the message now and makes the next open of the same
        // campaign fail.
        shown(activity).findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_single).performClick();
        assertNull(message(activity));
        assertFalse("not again today", open("f_today").isSuccess());

        // Exactly four listener calls, in click order, each reporting closed as true.
        assertEquals(List.of("img1 close null true", "b1 weblink_and_close https://example.com/x true",
                "b2 deeplink_and_close tallalix://promo true", "b5 dont_show_me_today_and_close null true"), clicks);
        List<String> actionIds = new ArrayList<>();
        // Click events carry the clicked action's id under abx:gf:action_id, not the campaign id.
        for (JSONObject e : actionEventsOfType("click")) {
            actionIds.add(e.optJSONObject("properties").optString("abx:gf:action_id"));
        }
        assertTrue(actionIds.toString(), actionIds.containsAll(List.of("string:img1", "string:b1", "string:b2", "string:b5")));
    }

    @Test
    public void pauseClosesTheMessageAndOneOpenedWithoutActivityShowsAtTheNextResume() {
        MainActivity activity = launch();
        assertTrue(fetch().isSuccess());
        assertTrue(open("m_text").isSuccess());
        shown(activity);
        sleep(20);
        // Pausing removes the shown message and clears isShown.
        controller.pause();
        assertNull(message(activity));
        assertFalse(InAppMessageManager.SingletonHolder.INSTANCE.isShown.get());

        // With no resumed activity the open still answers success, but nothing is attached until
        // the next resume.
        assertTrue(open("m_image").isSuccess());
        assertNull(message(activity));
        sleep(20);
        controller.resume();
        InAppMessageView view = shown(activity);
        assertNotNull(view.findViewById(R.id.com_selvedex_inappmessage_modal_imageview).getParent());
        // The header view is absent because m_image uses the image-only modal layout.
        assertNull(view.findViewById(R.id.com_selvedex_inappmessage_modal_header_text));
    }

    // --- helpers ---

    private MainActivity launch() {
        // as Host.launch, keeping the controller for pause and resume
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return controller.get();
    }

    private static EventDispatcherImpl dispatcher() {
        // The facade core's controller is cast to EventDispatcherImpl to reach its kept campaigns,
        // its pending events and flush.
        return (EventDispatcherImpl) SelveDexFacade.core.controller;
    }

    private static Result<Empty> fetch() {
        // The callback may run later, so the result is held in an AtomicReference and polled; null
        // comes back if no answer arrives within 5 s.
        AtomicReference<Result<Empty>> result = new AtomicReference<>();
        SelveDexFacade.core.fetchInAppMessage(true, result::set);
        Host.idleUntil(() -> result.get() != null, 5000);
        return result.get();
    }

    private static Result<Empty> open(String campaignId) {
        AtomicReference<Result<Empty>> result = new AtomicReference<>();
        // open answers once the message is accepted or refused, which is not the same as being on
        // screen, so callers use shown afterwards.
        SelveDexFacade.openInAppMessage(campaignId, result::set);
        Host.idleUntil(() -> result.get() != null, 5000);
        return result.get();
    }

    private static InAppMessageView message(Activity activity) {
        // Only direct children of android.R.id.content are searched; null means no message is
        // attached.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof InAppMessageView) return (InAppMessageView) content.getChildAt(i);
        }
        return null;
    }

    private static InAppMessageView shown(Activity activity) {
        // Waits for the manager's isShown flag, then requires the view to be attached and VISIBLE.
        Host.idleUntil(() -> InAppMessageManager.SingletonHolder.INSTANCE.isShown.get(), 5000);
        InAppMessageView view = message(activity);
        assertNotNull("no message on screen", view);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view;
    }

    private static void closeWith(Activity activity, View view, int closeButton) {
        // Clicks the layout's own close button, then waits up to 5 s for the view to leave the
        // content view before checking that it and isShown are both cleared.
        view.findViewById(closeButton).performClick();
        Host.idleUntil(() -> message(activity) == null, 5000);
        assertNull(message(activity));
        assertFalse(InAppMessageManager.SingletonHolder.INSTANCE.isShown.get());
    }

    private List<JSONObject> actionEventsOfType(String type) {
        // Events are held in the dispatcher until flushed, so flush comes before the server's list
        // is read.
        dispatcher().flush();
        List<JSONObject> found = new ArrayList<>();
        // Waits up to 5 s until nothing is pending and the server has received at least one event.
        Host.idleUntil(() -> dispatcher().pendingEvents.isEmpty() && !server.events().isEmpty(), 5000);
        for (JSONObject e : server.events()) {
            JSONObject properties = e.optJSONObject("properties");
            // event_type values arrive prefixed with "string:", so the plain type gets that prefix
            // before comparing.
            if ("in_app_message_action".equals(e.optString("event_name"))
                    && ("string:" + type).equals(properties.optString("abx:gf:event_type"))) {
                found.add(e);
            }
        }
        return found;
    }

    /** campaign ids of the recorded in_app_message_action events of that type */
    private List<String> actionEvents(String type) {
        List<String> ids = new ArrayList<>();
        for (JSONObject e : actionEventsOfType(type)) {
            ids.add(e.optJSONObject("properties").optString("abx:gf:campaign_id"));
        }
        return ids;
    }

    private static JSONObject campaign(String id, String type, String layout, String imageUrl) throws JSONException {
        // Every campaign shares the same colors and uses one URL for both orientations, so
        // campaigns differ only by id, type, layout and whether they have an image; the title and
        // body texts include the id.
        return new JSONObject().put("campaign_id", id).put("type", type).put("layout", layout)
                .put("portrait_image_url", imageUrl).put("landscape_image_url", imageUrl)
                .put("overlay_color", "#80000000").put("close_button_color", "#FFFFFF").put("close_button_bg_color", "#000000")
                .put("title_text", "Title " + id).put("title_text_color", "#FF0000")
                .put("body_text", "Body " + id).put("body_text_color", "#00FF00")
                .put("text_align", "center").put("bg_color", "#0000FF").put("scrollable_image_align", "center");
    }

    private static JSONObject action(String id, String type, String arg) throws JSONException {
        return new JSONObject().put("id", id).put("type", type).put("arg", arg);
    }

    private static JSONObject button(String text, JSONObject action) throws JSONException {
        // All buttons share these colors, so "#111111" is the text color every button assertion
        // expects.
        return new JSONObject().put("text", text).put("text_color", "#111111").put("border_color", "#222222")
                .put("bg_color", "#EEEEEE").put("action", action);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
