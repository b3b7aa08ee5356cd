package tallalix.app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import app.selvedex.facade.SelveDexFacade;

import io.selvedex.sdk.action.CompletionTask;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.disabled.DisabledSdk;
import io.selvedex.sdk.disabled.EventDispatcherImpl;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.domain.model.ResultCallback;
import io.selvedex.sdk.repository.DataRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import model.CommerceResult;
import model.ErrorResult;
import stubs.analytics.AnalyticsServer;
import stubs.referrer.PlayReferrerService;

/** Disabled mode, restart, delete of user data, install referrer and config refresh. */
@RunWith(RobolectricTestRunner.class)
public class DisabledSdkTest extends AnalyticsFixture {

    static final String DISABLED = "Disabled된 ABX SDK의 Method가 호출되었습니다.";

    /** A stored SDK status that can't be read stops the controller's start: DisabledSdk takes over. */
    static DisabledSdk controllerFailsToStart() {
        prefs().edit().putBoolean("STRING_SDK_STATUS", true).commit();
        dispatcher().executor.shutdown();
        SelveDexFacade.core.initController(SelveDexFacade.core.components);
        assertNotNull(dispatcher().disabledSdk);
        return dispatcher().disabledSdk;
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(DataRegistry.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @After
    public void controllerStartsAgain() {
        if (dispatcher().disabledSdk == null) return;
        prefs().edit().remove("STRING_SDK_STATUS").commit();
        dispatcher().disabledSdk = null;
        dispatcher().executor.shutdown();
        SelveDexFacade.core.initController(SelveDexFacade.core.components);
    }

    static class Answer extends EventDispatcherImpl.Callbacks.RestartCallback {
        final AtomicReference<String> got = new AtomicReference<>();

        @Override
        public void onResult(ResultCallback.Status status, String message) {
            got.set(status + " " + message);
        }
    }

    @Test
    public void disabledSdkAnswersCallbacksAtOnceAndOthersOnlyLog() {
        resume();
        DisabledSdk sdk = controllerFailsToStart();
        List<Object> answers = new ArrayList<>();
        SelveDexFacade.loginWithCallback("carol", answers::add);
        SelveDexFacade.openInAppMessage("c1", answers::add);
        SelveDexFacade.resetActionHistory(answers::add);
        SelveDexFacade.setKakaoIdWithCallback("k1", answers::add);
        sdk.flushAllEvents(answers::add);
        sdk.requestGetAttributionData("here", answers::add, null);
        assertEquals(6, answers.size());
        for (int i = 0; i < 3; i++) assertEquals(DISABLED, message(answers.get(i)));
        assertEquals(-255, ((ErrorResult) answers.get(3)).code);
        assertEquals(DISABLED, message(answers.get(4)));
        assertEquals(-1, ((CommerceResult) answers.get(5)).status);

        SelveDexFacade.login("dave");
        SelveDexFacade.logout();
        SelveDexFacade.logCustomEvent("evt_while_off");
        sleep(200);
        assertTrue(server.requests("/api/v1/users/profile").isEmpty());
        assertTrue(dispatcher().pendingEvents.isEmpty());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("logout-" + DISABLED)));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("logEvent-" + DISABLED)));
    }

    @Test
    public void restartReachesTheServerAndTheSdkWorksAgainARefusalFails() throws Exception {
        // the controller fails at the app's start, before any activity resumes
        DisabledSdk sdk = controllerFailsToStart();
        dispatcher().networkReady = false;
        activity = Robolectric.buildActivity(Activity.class).setup();
        server.seed(new JSONObject("{\"statusCodes\": {\"POST /api/v1/users/profile\": 403}}"));
        Answer refused = new Answer();
        sdk.restart("erin", refused);
        assertTrue(refused.got.get(), refused.got.get().startsWith("FAILURE restart refused: HTTP 403"));
        assertNotNull(dispatcher().disabledSdk);

        server.seed(new JSONObject());
        Answer accepted = new Answer();
        dispatcher().disabledSdk.restart("erin", accepted);
        assertTrue(accepted.got.get(), accepted.got.get().startsWith("SUCCESS"));
        assertNull(dispatcher().disabledSdk);
        JSONObject sent = server.requests("/api/v1/users/profile").get(1).json();
        assertEquals("restart", sent.getString("action"));
        assertEquals("erin", sent.getString("user_id"));

        AtomicReference<Object> login = new AtomicReference<>();
        SelveDexFacade.loginWithCallback("erin", login::set);
        waitFor("login", () -> login.get() != null);
        assertTrue(((Result<?>) login.get()).isSuccess());
        SelveDexFacade.logCustomEvent("after_restart");
        activity.pause();
        activity = null;
        waitFor("event sent", () -> !events("after_restart").isEmpty());
    }

    @Test
    public void deleteUserDataSendsADelete() {
        resume();
        AtomicReference<String> got = new AtomicReference<>();
        controllerFailsToStart().deleteUserData("frank", new EventDispatcherImpl.Callbacks.DeleteCallback() {
            @Override
            public void onResult(ResultCallback.Status status, String message) {
                got.set(status + " " + message);
            }
        });
        assertEquals("SUCCESS {\"success\":true}", got.get());
        AnalyticsServer.Request delete = server.requests("/api/v1/users/profile").get(0);
        assertEquals("DELETE", delete.method);
        assertTrue(delete.query, delete.query.contains("user_id=frank"));
    }

    @Test
    public void installReferrerIsReadLoggedAndQueuedEventsFlushed() {
        resume();
        DisabledSdk sdk = controllerFailsToStart();
        AbxLog.debug = true; // the referrer is logged at debug level, as for a debuggable app
        PlayReferrerService store = PlayReferrerService.install("utm_source=news&utm_medium=mail");
        dispatcher().pendingEvents.add(new EventRecord("custom", "before_referrer", null, 0L, 0L));
        sdk.fetchInstallReferrer();
        waitFor("queued event uploaded", () -> !events("before_referrer").isEmpty());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), store.askedBy);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("getInstallReferrer success")
                && l.msg.contains("install_referrer=utm_source=news&utm_medium=mail")));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void configRefreshAtSessionStartKeepsTheSdkStatus() throws Exception {
        resume();
        waitFor("config asked", () -> !server.requests("/sdk.config/YOUR_APP_KEY/config.json").isEmpty());

        server.seed(new JSONObject().put("sdkStatus", "pause"));
        AtomicReference<Result<?>> done = new AtomicReference<>();
        CompletionTask task = new CompletionTask(dispatcher().sdkConfig);
        task.completion = done::set;
        task.execute();
        assertTrue(done.get().isSuccess());
        assertTrue(SelveDexFacade.isSdkDisabled());

        server.seed(new JSONObject().put("sdkStatus", "active"));
        task.execute();
        assertFalse(SelveDexFacade.isSdkDisabled());
    }
}
