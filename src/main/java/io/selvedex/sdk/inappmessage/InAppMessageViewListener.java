/*
 * Callback the click listener uses to ask for the message to be dismissed.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;

import io.selvedex.sdk.domain.model.CloseReason;

public interface InAppMessageViewListener {
    void onClose(Activity activity, CloseReason closeReason);
}
