/*
 * Static logging front for the SDK under one tag. Info, warning and error lines always reach
 * Android's log, while debug and verbose lines depend on a switch set from the app's debuggable
 * flag.
 */
package io.selvedex.sdk.component;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The SDK's log. Debug and verbose lines are written only for a debuggable app (see
 * {@link #checkDebugAppInstalled(Context)}); the trailing flag of each call is kept by the callers
 * and not used here.
 */
public class AbxLog {

    public static final String TAG = "abx";

    /**
     * volatile, so a value set by checkDebugAppInstalled on one thread is seen by loggers on other
     * threads. It stays false until that call.
     */
    public static volatile boolean debug = false;

    public static void checkDebugAppInstalled(Context context) {
        // Tests the FLAG_DEBUGGABLE bit of the app's own flags, which is set for debug builds.
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void d(String msg, boolean flag) {
        if (debug) Log.d(TAG, msg);
    }

    public static void v(String msg, boolean flag) {
        if (debug) Log.v(TAG, msg);
    }

    public static void i(String msg, boolean flag) {
        Log.i(TAG, msg);
    }

    public static void w(String msg, boolean flag) {
        Log.w(TAG, msg);
    }

    public static void w(Throwable t, boolean flag) {
        // String.valueOf gives "null" for a null throwable instead of throwing.
        Log.w(TAG, String.valueOf(t), t);
    }

    public static void w(String msg, Throwable t, boolean flag) {
        Log.w(TAG, msg, t);
    }

    public static void e(String msg, boolean flag) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable t, boolean flag) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void e(String msg, Throwable t, boolean flag) {
        Log.e(TAG, msg, t);
    }
}
