/*
 * Adapts an InsetsHandler to View.OnApplyWindowInsetsListener so it can be set on a view; each
 * call is forwarded and the handler's returned insets go back to the view.
 */
package io.selvedex.sdk.inappmessage;

import android.view.View;
import android.view.WindowInsets;

public class InsetsListenerAdapter implements View.OnApplyWindowInsetsListener {
    private final InsetsHandler handler;

    public InsetsListenerAdapter(InsetsHandler handler) {
        this.handler = handler;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        return handler.onApplyWindowInsets(view, insets);
    }
}
