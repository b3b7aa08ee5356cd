/*
 * Immutable description of one HTTP call, with method, target URL and body text.
 */
package io.selvedex.sdk.domain.model;

/**
 * One HTTP request of the SDK: method, URL and an optional JSON body.
 */
public class ApiRequest {

    public enum Method {
        GET,
        POST,
        DELETE
    }

    public final Method method;
    public final String url;
    /**
     * May be null; NetworkSession's config GET passes null here.
     */
    public final String body;

    public ApiRequest(Method method, String url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }
}
