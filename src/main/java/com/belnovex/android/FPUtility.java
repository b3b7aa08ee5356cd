/*
 * Shared helper for screen measurements, Bundle-to-JSON conversion, null-safe text and storing the
 * last message index. Only setMessageIdx depends on state: the context set by
 * getInstance(Context), so that overload must run before it.
 */
package com.belnovex.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 설명		: 유틸리티
 * </pre>
 */
public class FPUtility {

    public static final String KEY_MESSAGE_IDX = "fp_last_message_idx";

    private static final FPUtility instance = new FPUtility();

    /**
     * Null until getInstance(Context) runs; the no-argument getInstance leaves it as it is.
     */
    private Context context;

    public static FPUtility getInstance() {
        return instance;
    }

    /**
     * Remembers the application context, which setMessageIdx needs for storage.
     */
    public static FPUtility getInstance(Context context) {
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Status bar height in px, or 0 when the platform does not say.
     */
    public int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the resource does not exist, which maps to a height of 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Every key and value of the bundle as one JSON object.
     */
    public JSONObject bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                // wrap turns arrays and collections into JSON arrays and returns null for values
                // it cannot convert. A null put removes the key, so such entries are dropped.
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                FPLogger.i("bundleToJson", e.toString());
            }
        }
        return json;
    }

    public String convertText(String text) {
        // Lets callers put text into views without null checks.
        return text == null ? "" : text;
    }

    public void setMessageIdx(String messageIdx) {
        FPPreferences.getInstance(context).putValue(KEY_MESSAGE_IDX, messageIdx);
    }
}
