/*
 * Static SDK settings: a mutable server base URL that is read on every request, and a fixed
 * preferences file name.
 */
package com.belnovex.android;

/**
 * <pre>
 * 설명		: SDK 상수 (서버 주소, 저장소 이름)
 * </pre>
 */
public class FPConstants {

    /**
     * Base URL of the push server. The default is a placeholder host; the start and the tests point
     * it at the local replacement server.
     */
    public static String serverUrl = "https://push.example.com";

    private static final FPConstants instance = new FPConstants();

    public static FPConstants getInstance() {
        return instance;
    }

    /**
     * Name of the SDK's own SharedPreferences file.
     */
    public String pn() {
        return "fp_push_preferences";
    }
}
