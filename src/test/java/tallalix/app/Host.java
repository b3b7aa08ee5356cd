/*
 * Builds MainActivity through a Robolectric controller, points its settings at two shared
 * in-process servers, and plays the Flutter side through the engine's callFromDart. launch must
 * come first, because newIntent reuses the controller it stores. call and idleUntil run posted
 * work by idling the main looper.
 */
package tallalix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belnovex.android.FPConstants;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.selvedex.sdk.endpoint.ApiEndpoints;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.analytics.AnalyticsServer;
import stubs.push.PushServer;

/** Launches MainActivity as Android does and plays the Dart side through the engine's DartExecutor. */
public final class Host {
  /**
   * Only the most recent launch is kept, and newIntent acts on that one.
   */
  private static ActivityController<MainActivity> controller;

  private Host() {}

  /** Started on first use, once per process. */
  private static final class Servers {
    /**
     * The holder class is initialised, and both servers started, only on first use of a field,
     * then once per JVM.
     */
    static final AnalyticsServer ANALYTICS = AnalyticsServer.start();
    static final PushServer PUSH = PushServer.start();
  }

  public static MainActivity launch() {
    return launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
  }

  public static MainActivity launch(Intent intent) {
    // settings still at their placeholder hosts go to this process's shared stand-in servers
    if (ApiEndpoints.configUrl.contains(".example")) Servers.ANALYTICS.pointSettingsHere();
    if (FPConstants.serverUrl.contains(".example")) Servers.PUSH.pointSettingsHere();
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    return controller.get();
  }

  /** A new intent for the running (singleTop) activity, as a push tap delivers it. */
  public static void newIntent(Intent intent) {
    controller.newIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static DartExecutor.Reply call(MainActivity activity, String channel, String method, Object arguments) {
    DartExecutor.Reply reply = activity.getFlutterEngine().getDartExecutor().callFromDart(channel, method, arguments);
    // A reply starts as "pending", so this idles for up to 5 s until the handler answers.
    idleUntil(() -> !"pending".equals(reply.status), 5000);
    return reply;
  }

  /**
   * Never fails on timeout; it just returns, and callers assert afterwards. The looper is idled
   * once before the first check, then again every 10 ms, so 5000 ms allows about 500 rounds.
   */
  public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
    long end = System.currentTimeMillis() + timeoutMillis;
    shadowOf(Looper.getMainLooper()).idle();
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // An interrupt restores the flag and stops waiting.
        return;
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
