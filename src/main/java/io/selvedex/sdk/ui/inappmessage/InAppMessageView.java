package io.selvedex.sdk.ui.inappmessage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import io.selvedex.sdk.inappmessage.InAppMessageViewListener;

/**
 * Root view of every in-app message layout.
 */
public class InAppMessageView extends FrameLayout {
    private InAppMessageViewListener listener;

    public InAppMessageView(Context context) {
        super(context);
    }

    public InAppMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInAppMessageViewListener(InAppMessageViewListener listener) {
        this.listener = listener;
    }
}
