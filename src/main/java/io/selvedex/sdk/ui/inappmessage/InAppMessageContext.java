/*
 * Records a cut-off time per campaign id in a private preferences file; hideForToday writes it and
 * isHiddenToday compares it with the current clock.
 */
package io.selvedex.sdk.ui.inappmessage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * What the in-app message handlers need from the app: its context and the campaigns the user
 * asked not to see again today.
 */
public class InAppMessageContext {
    private static final String PREFS = "io.selvedex.sdk.inappmessage";
    private static final String HIDDEN_UNTIL = "hidden_until_";

    private final Context context;

    public InAppMessageContext(Context context) {
        // The application context is kept, so this object never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Keeps the campaign from showing until the end of today. */
    public void hideForToday(String campaignId) {
        Calendar endOfDay = Calendar.getInstance();
        // Clearing the time to midnight and then adding a day gives the next midnight in the
        // device's time zone: hiding at 15:30 lasts until 00:00:00.000 that night.
        endOfDay.set(Calendar.HOUR_OF_DAY, 0);
        endOfDay.set(Calendar.MINUTE, 0);
        endOfDay.set(Calendar.SECOND, 0);
        endOfDay.set(Calendar.MILLISECOND, 0);
        endOfDay.add(Calendar.DAY_OF_MONTH, 1);
        prefs().edit().putLong(HIDDEN_UNTIL + campaignId, endOfDay.getTimeInMillis()).apply();
    }

    public boolean isHiddenToday(String campaignId) {
        return System.currentTimeMillis() < prefs().getLong(HIDDEN_UNTIL + campaignId, 0L);
    }
}
