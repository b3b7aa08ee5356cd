package io.selvedex.sdk.endpoint;

/**
 * The SDK's settings for one app: its app key and the current user.
 */
public interface SdkConfig {
}
