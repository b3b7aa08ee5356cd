/*
 * Starts the SelveDex facade once for the process, then forwards activity resume, pause and
 * destroy events to it and logs each string value the facade hands back. onCreate registers this
 * object as the facade's string listener and as the lifecycle callback, so forwarding begins
 * before any activity of the process reaches onResume. The other lifecycle hooks do nothing.
 */
package tallalix.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import app.selvedex.facade.SelveDexFacade;

public class App extends Application implements Application.ActivityLifecycleCallbacks,
    SelveDexFacade.StringListener {

  @Override
  public void onCreate() {
    super.onCreate();

    SelveDexFacade.initializeWithApplication(
        this,
        "YOUR_APP_KEY",
        "YOUR_SECRET_KEY");
    SelveDexFacade.setStringListener(this);

    registerActivityLifecycleCallbacks(this);
  }

  /** Activity Life Cycle */
  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {

  }

  @Override
  public void onActivityStarted(Activity activity) {

  }

  @Override
  public void onActivityResumed(Activity activity) {
    // Passes the activity itself so the facade knows which screen is in front; the pause call
    // sends none.
    SelveDexFacade.activityResumed(activity);
  }

  @Override
  public void onActivityPaused(Activity activity) {
    SelveDexFacade.activityPaused();
  }

  @Override
  public void onActivityStopped(Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    SelveDexFacade.activityDestroyed(activity);
  }

  /** String Listener */
  @Override
  public void onValue(String value) {
    Log.d("Deferred Deeplink : ", value);
  }
}
