/*
 * One atomic flag that any thread can read and set.
 */
package io.selvedex.sdk.core;

import java.util.concurrent.atomic.AtomicBoolean;

/** Whether an activity of the app is resumed. */
public class ForegroundState {
    public final AtomicBoolean isForeground = new AtomicBoolean(false);
}
