/*
 * Shared setup for the analytics tests. Before each test an AnalyticsServer is started and the
 * SDK's settings are pointed at it. After each test any activity still resumed is paused and the
 * dispatcher drained, so its uploads finish before the server stops. Helpers reach the SDK through
 * SelveDexFacade.core, whose controller is the EventDispatcherImpl that runs uploads on its
 * executor.
 */
package tallalix.app.analytics;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import app.selvedex.facade.SelveDexFacade;

import io.selvedex.sdk.disabled.EventDispatcherImpl;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.analytics.AnalyticsServer;
import tallalix.app.Host;

/** App from the manifest has started the SDK; the stand-in server is started and pointed at. */
abstract class AnalyticsFixture {

    AnalyticsServer server;
    ActivityController<Activity> activity;

    @Before
    public void startServer() {
        server = AnalyticsServer.start();
        server.pointSettingsHere();
    }

    @After
    public void stopServer() {
        // Pausing uploads the session's events, so the dispatcher is drained before the server
        // goes away; tests that pause on their own set activity to null to skip this.
        if (activity != null) {
            activity.pause();
            drain();
        }
        server.stop();
    }

    /**
     * The cast assumes core.controller is an EventDispatcherImpl and throws ClassCastException
     * otherwise.
     */
    static EventDispatcherImpl dispatcher() {
        return (EventDispatcherImpl) SelveDexFacade.core.controller;
    }

    /** Resumes an activity (through App's lifecycle callbacks) and waits for the first open. */
    Activity resume(Intent intent) {
        activity = Robolectric.buildActivity(Activity.class, intent).setup();
        // setup() runs create, start and resume; the wait then holds until the core no longer
        // reports a first open.
        waitFor("first open", () -> !SelveDexFacade.core.isFirstOpen());
        return activity.get();
    }

    Activity resume() {
        return resume(new Intent(Intent.ACTION_MAIN));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        Host.idleUntil(condition, 5000);
        // The condition is checked once more after idleUntil returns, so a timeout fails with the
        // named reason instead of passing silently.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Uploads what is queued and waits until the dispatcher has done it. */
    static void flushAll() {
        dispatcher().flush();
        drain();
    }

    /** Waits until the dispatcher has run everything handed to it so far. */
    static void drain() {
        try {
            // An empty task finishing is taken as proof that the tasks handed in before it have
            // run; a timeout or failure within 10 seconds becomes an AssertionError.
            dispatcher().executor.submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    List<JSONObject> events(String name) {
        List<JSONObject> found = new ArrayList<>();
        // Scans every event the server holds on each call, so counts include events from earlier
        // uploads in the same test.
        for (JSONObject e : server.events()) {
            if (name.equals(e.optString("event_name"))) found.add(e);
        }
        return found;
    }

    /** The message of an error result. */
    static String message(Object result) {
        // The cast throws ClassCastException if the result is not an Error.
        return ((io.selvedex.sdk.domain.model.Error<?>) result).message;
    }

    /** The value of a success result. */
    static <T> T value(Result<T> result) {
        // The cast throws ClassCastException if the result is not a Success.
        return ((Success<T>) result).value;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }
}
