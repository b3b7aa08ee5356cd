/*
 * Single-method callback receiving one value, such as a call's Result.
 */
package io.selvedex.sdk.domain.function;

@FunctionalInterface
public interface Completion<T> {
    void handle(T value);
}
