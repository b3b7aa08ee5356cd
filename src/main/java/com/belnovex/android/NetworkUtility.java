/*
 * HTTP transport for the belnovex side. A single background thread runs every JSON POST and image
 * GET one after another, and each result is posted to the main looper to answer the caller's
 * listener once. The "code" field in the server's JSON, not the HTTP status, decides between
 * onComplete and onError. FPConstants.serverUrl is read per request, so changing it affects only
 * later calls.
 */
package com.belnovex.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <pre>
 * 설명		: 서버 통신 (HTTP + JSON, 백그라운드 스레드에서 요청, 결과는 메인 스레드로 전달)
 * </pre>
 */
public class NetworkUtility {

    /**
     * Listener for request. onComplete receives the parsed JSON, and only when the code is 200.
     */
    public interface ObjectListener {
        void onComplete(String code, String message, JSONObject data);

        void onError(String code, String message);
    }

    public interface NetworkBitmapListener {
        void onComplete(String code, String message, Bitmap bitmap);

        void onError(String code, String message);
    }

    /**
     * Compared as a string. A numeric code of 200 in the JSON also matches, because optString
     * renders it as "200".
     */
    public static final String CODE_SUCCESS = "200";
    public static final String CODE_NETWORK_ERROR = "-1";

    /**
     * One thread means requests and image downloads queue in call order, so a call stalled by a 10
     * s timeout delays every later one.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * POSTs the body to {@link FPConstants#serverUrl} + "/" + operation. The listener is answered
     * once on the main thread: onComplete with the server's JSON when its code is "200", onError
     * with the server's code otherwise, or with CODE_NETWORK_ERROR when there is no JSON answer.
     */
    public static void request(final String operation, final JSONObject body, final ObjectListener listener) {
        executor.execute(() -> {
            // Stays -1 unless a JSON answer is parsed. A connect failure, a timeout or a non-JSON
            // body all end in onError with -1.
            String code = CODE_NETWORK_ERROR;
            String message;
            JSONObject json = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(FPConstants.serverUrl + "/" + operation).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Error statuses carry their body on the error stream. If that stream is null,
                // readAll throws and the request counts as a network error.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
                // Falls back to the HTTP status. A 200 answer without a code field succeeds, while
                // HTTP 200 with code "500" goes to onError with "500".
                code = json.optString("code", String.valueOf(status));
                message = json.optString("message");
                connection.disconnect();
            } catch (Exception e) {
                message = e.toString();
            }
            FPLogger.i("NetworkUtility", operation + " : " + code + " | " + message);
            final String c = code, m = message;
            final JSONObject data = json;
            // Listeners always run on the main thread, so they may touch views.
            new Handler(Looper.getMainLooper()).post(() -> {
                // onComplete needs both a parsed body and code 200; any other combination is
                // reported as an error.
                if (data != null && CODE_SUCCESS.equals(c)) {
                    listener.onComplete(c, m, data);
                } else {
                    listener.onError(c, m);
                }
            });
        });
    }

    /**
     * GETs an image and decodes it; the listener is answered once on the main thread.
     */
    public static void getBitmap(final String url, final NetworkBitmapListener listener) {
        // Uses the same queue as request, so an image waits behind any pending server calls.
        executor.execute(() -> {
            Bitmap bitmap = null;
            String code = CODE_NETWORK_ERROR;
            String message;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int status = connection.getResponseCode();
                // The HTTP status becomes the reported code. For example, a 404 reaches onError as
                // "404" with the status message.
                code = String.valueOf(status);
                message = connection.getResponseMessage();
                if (status == 200) {
                    byte[] bytes = readAll(connection.getInputStream());
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // A 200 whose bytes do not decode still fails, as onError("200", "not an
                    // image").
                    if (bitmap == null) {
                        message = "not an image";
                    }
                }
                connection.disconnect();
            } catch (Exception e) {
                message = e.toString();
            }
            final Bitmap b = bitmap;
            final String c = code, m = message;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Success is judged by the decoded bitmap alone.
                if (b != null) {
                    listener.onComplete(c, m, b);
                } else {
                    listener.onError(c, m);
                }
            });
        });
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Closes the given stream whether reading finishes or throws.
        try (InputStream input = in) {
            byte[] chunk = new byte[8192];
            int n;
            // read returns -1 at the end of the stream. It returns 0 only for an empty buffer,
            // which an 8192-byte chunk never is, so the loop stops exactly at the end.
            while ((n = input.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
        }
        return buffer.toByteArray();
    }
}
