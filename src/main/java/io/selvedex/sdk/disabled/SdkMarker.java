package io.selvedex.sdk.disabled;

/**
 * Marker Interface
 */
public interface SdkMarker {
}
