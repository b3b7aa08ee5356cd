/*
 * Passes SDK messages to Android's info-level log under the caller's tag.
 */
package com.belnovex.android;

import android.util.Log;

/**
 * <pre>
 * 설명		: 로그
 * </pre>
 */
public class FPLogger {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
