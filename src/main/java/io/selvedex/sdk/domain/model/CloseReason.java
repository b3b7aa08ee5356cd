/*
 * Passed to onClose so a handler knows which path dismissed the message.
 */
package io.selvedex.sdk.domain.model;

/**
 * Why an in-app message was closed.
 */
public enum CloseReason {
    ON_CLICK_FROM_CLOSE_BUTTON,
    ON_CLICK_FROM_ACTION,
    ON_PAUSE,
    ERROR
}
