/*
 * Lists action-history failures, each with a fixed message that getError turns into a failed
 * Result.
 */
package io.selvedex.sdk.domain.model;

public enum ActionHistoryError {
    SDK_DISABLED_STATE_ERROR("Disabled된 ABX SDK의 Method가 호출되었습니다.");

    public final String message;

    ActionHistoryError(String message) {
        this.message = message;
    }

    /**
     * Generic, so one constant can produce a failed Result of any value type.
     */
    public <T> Result<T> getError() {
        return Error.of(message);
    }
}
