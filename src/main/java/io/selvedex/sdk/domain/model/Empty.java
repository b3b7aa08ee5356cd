/*
 * Singleton placeholder value for Results that only signal success or failure.
 */
package io.selvedex.sdk.domain.model;

/** Value of a result that carries nothing. */
public final class Empty {
    public static final Empty INSTANCE = new Empty();

    private Empty() {
    }
}
