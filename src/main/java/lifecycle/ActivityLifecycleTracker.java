/*
 * Bridges Application.ActivityLifecycleCallbacks to the SDK and acts only once registered with the
 * Application; the created, started, stopped and save-state events are ignored.
 */
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.selvedex.facade.SelveDexFacade;

/**
 * Forwards the app's activity lifecycle to the SDK: resume and pause to the core, destroy to
 * {@link SelveDexFacade#activityDestroyed(Activity)}.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // While the facade's core is null, resumes and pauses are dropped, not queued.
        if (SelveDexFacade.core != null) SelveDexFacade.core.onResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (SelveDexFacade.core != null) SelveDexFacade.core.onPause(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroy is forwarded with no core check, so it reaches the facade even before the core
        // exists.
        SelveDexFacade.activityDestroyed(activity);
    }
}
