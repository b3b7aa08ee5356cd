/*
 * Two constants naming which identifier an action-history request uses.
 */
package io.selvedex.sdk.domain.model;

/** Whether an action-history request names a device or a user. */
public enum ActionHistoryIdType {
    DEVICE_ID,
    USER_ID
}
