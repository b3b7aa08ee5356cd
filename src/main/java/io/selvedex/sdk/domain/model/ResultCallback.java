/*
 * Status-plus-value callback; response handlers pass a body or a failure text.
 */
package io.selvedex.sdk.domain.model;

public interface ResultCallback<T> {

    enum Status {
        SUCCESS,
        FAILURE
    }

    void onResult(Status status, T value);
}
