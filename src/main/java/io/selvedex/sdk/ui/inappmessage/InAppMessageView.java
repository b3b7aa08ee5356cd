/*
 * A plain FrameLayout whose (Context, AttributeSet) constructor lets layout XML inflate it; it
 * adds no drawing or touch handling of its own.
 */
package io.selvedex.sdk.ui.inappmessage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import io.selvedex.sdk.inappmessage.InAppMessageViewListener;

/**
 * Root view of every in-app message layout.
 */
public class InAppMessageView extends FrameLayout {

    public InAppMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Nothing in the view itself closes the message, so it keeps no listener. */
    public void setInAppMessageViewListener(InAppMessageViewListener listener) {
    }
}
