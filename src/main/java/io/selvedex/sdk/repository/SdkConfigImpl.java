/*
 * Holds the SDK's components and app key; the user id is read from the components' data registry
 * on each call, which requires the components to be an AppComponentsImpl.
 */
package io.selvedex.sdk.repository;

import io.selvedex.sdk.core.AppComponents;
import io.selvedex.sdk.core.AppComponentsImpl;
import io.selvedex.sdk.storage.DataRegistryKey;

public class SdkConfigImpl {

    public AppComponents components;
    public String appKey;

    public SdkConfigImpl(AppComponents components) {
        this.components = components;
    }

    /** The stored user id, "" when no user is logged in. */
    public String getUserId() {
        return ((AppComponentsImpl) components).dataRegistry.get(DataRegistryKey.STRING_USER_ID, "");
    }
}
