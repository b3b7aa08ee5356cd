/*
 * One check combining the stored status and the forget-me flag; true means the SDK must stop, and
 * the callback has already run by the time it returns.
 */
package io.selvedex.sdk.status;

import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.storage.DataRegistryKey;

/**
 * Tells whether the SDK may work: not when the stored SDK status is "pause" or "stop", nor after
 * forget-me.
 */
public class SdkStatusChecker {

    public static boolean check(DataRegistry registry, Runnable onUnavailable) {
        // A missing status counts as "active", and any value other than "pause" or "stop" leaves
        // the SDK available.
        String status = registry.get(DataRegistryKey.STRING_SDK_STATUS, "active");
        boolean unavailable = "pause".equals(status) || "stop".equals(status)
                || registry.get(DataRegistryKey.BOOLEAN_GDPR_FORGET_ME, false);
        if (unavailable) {
            onUnavailable.run();
        }
        return unavailable;
    }
}
