/*
 * Holds the given property map by reference; the constructor makes no copy.
 */
package io.selvedex.sdk.domain.model;

import java.util.Map;

/** The user properties held by the SDK at one moment. */
public class UserPropertySnapshot {
    public final Map<String, Object> properties;

    public UserPropertySnapshot(Map<String, Object> properties) {
        this.properties = properties;
    }
}
