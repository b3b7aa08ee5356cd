/*
 * Failed Result carrying only a text message.
 */
package io.selvedex.sdk.domain.model;

public class Error<T> extends Result<T> {

    public final String message;

    public Error(String message) {
        this.message = message;
    }

    public static <T> Result<T> of(String message) {
        return new Error<>(message);
    }

    /**
     * Stores String.valueOf(t), which is the throwable's toString, or "null" for a null throwable.
     */
    public static <T> Result<T> of(Throwable t) {
        return new Error<>(String.valueOf(t));
    }

    @Override
    public boolean isSuccess() {
        return false;
    }
}
