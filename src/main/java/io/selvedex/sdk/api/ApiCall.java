/*
 * Wraps one ApiRequest and performs it with HttpURLConnection. The method, URL and optional JSON
 * body come from the request, and the status code with the body text becomes an ApiResponse.
 */
package io.selvedex.sdk.api;

import io.selvedex.sdk.domain.model.ApiRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One request ready to be sent. {@link #execute()} sends it on the calling thread and returns the
 * answer (any status code); it throws only when no answer arrives.
 */
public class ApiCall {

    public final ApiRequest request;

    public ApiCall(ApiRequest request) {
        this.request = request;
    }

    public ApiResponse execute() throws IOException {
        // Opening the connection does not contact the server yet. The first network traffic
        // happens at getOutputStream or getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(request.method.name());
            connection.setRequestProperty("Accept", "application/json");
            // A body is written only when one is present, so a request without a body never
            // enables output or sends a Content-Type.
            if (request.body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Statuses of 400 and above put their body on the error stream, which may be null; the
            // body then stays empty.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = "";
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int n;
                    while ((n = stream.read(chunk)) != -1) buffer.write(chunk, 0, n);
                    body = buffer.toString("UTF-8");
                }
            }
            return new ApiResponse(code, body);
        } finally {
            // Runs after both a returned answer and a thrown IOException, so the connection is
            // released in either case.
            connection.disconnect();
        }
    }
}
