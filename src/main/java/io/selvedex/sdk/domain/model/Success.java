/*
 * Successful Result holding a value, which may be null; isSuccess always returns true.
 */
package io.selvedex.sdk.domain.model;

public class Success<T> extends Result<T> {

    public final T value;

    public Success(T value) {
        this.value = value;
    }

    public static <T> Result<T> of(T value) {
        return new Success<>(value);
    }

    @Override
    public boolean isSuccess() {
        return true;
    }
}
