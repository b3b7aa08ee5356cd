/*
 * Immutable holder of the deeplink text; it keeps no context, so holding it does not keep an
 * activity alive.
 */
package model;

import android.content.Context;

/** A deeplink that opened the app; the context it is given is not kept. */
public class DeeplinkEvent {
    public final String deeplink;

    public DeeplinkEvent(Context context, String deeplink) {
        this.deeplink = deeplink;
    }
}
