/*
 * Touch listener that claims every touch it receives, so touches never reach the views beneath.
 */
package io.selvedex.sdk.inappmessage;

import android.view.MotionEvent;
import android.view.View;

public class TouchConsumer implements View.OnTouchListener {

    public TouchConsumer(InAppMessageModalHandler modalHandler) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }
}
