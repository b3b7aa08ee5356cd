/*
 * Shared base for message handlers. The manager picks a subclass by message type, calls show on
 * the UI thread and later calls onClose with the reason. Subclasses share the context and
 * sdkMarker given at construction.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;

import io.selvedex.sdk.disabled.SdkMarker;
import io.selvedex.sdk.domain.model.CloseReason;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.ui.inappmessage.InAppMessageContext;

/**
 * A handler for one kind of in-app message (modal or full-screen).
 */
public abstract class InAppMessageBase {
    public final InAppMessageContext context;
    /** The event dispatcher; impressions and clicks are recorded through it. */
    public final SdkMarker sdkMarker;
    public DfnInAppMessage inAppMessage;

    protected InAppMessageBase(InAppMessageContext context, SdkMarker sdkMarker) {
        this.context = context;
        this.sdkMarker = sdkMarker;
    }

    /**
     * isCarried is passed through unchanged from InAppMessageManager.show.
     */
    public abstract void show(Activity activity, DfnInAppMessage message, boolean isCarried);

    public abstract void onClose(Activity activity, CloseReason closeReason);
}
