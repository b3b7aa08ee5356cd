/*
 * Has only a default method, so an empty anonymous class is enough; InsetsListenerAdapter bridges
 * it to the View listener.
 */
package io.selvedex.sdk.inappmessage;

import android.view.View;
import android.view.WindowInsets;

/**
 * Handles the window insets of the content view that holds an in-app message. By default the view
 * applies them as it would without a listener.
 */
public interface InsetsHandler {
    default WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        return view.onApplyWindowInsets(insets);
    }
}
