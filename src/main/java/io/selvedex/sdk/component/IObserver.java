/*
 * Single-method callback that observers implement to receive each value.
 */
package io.selvedex.sdk.component;

/**
 * Receives the values an {@link io.selvedex.sdk.core.ObserverRegistry} is notified with.
 */
public interface IObserver<T> {
    void update(T data);
}
