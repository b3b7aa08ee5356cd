package model;

import android.content.Context;

/** A deeplink that opened the app. */
public class DeeplinkEvent {
    public final Context context;
    public final String deeplink;

    public DeeplinkEvent(Context context, String deeplink) {
        this.context = context;
        this.deeplink = deeplink;
    }
}
