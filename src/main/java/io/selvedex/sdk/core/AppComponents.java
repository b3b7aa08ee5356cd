package io.selvedex.sdk.core;

/**
 * The parts the SDK is built from; {@link AppComponentsImpl} is the one implementation.
 */
public interface AppComponents {
}
