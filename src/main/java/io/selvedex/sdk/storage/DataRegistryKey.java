/*
 * Each constant's name() is the SharedPreferences key DataRegistry uses, so renaming a constant
 * leaves its stored value unreachable, while their order does not matter.
 */
package io.selvedex.sdk.storage;

/**
 * Keys of the SDK's stored values; the prefix names the value's type.
 */
public enum DataRegistryKey {
    /**
     * Read by the push receiver with the long getter and cast to int for the notification
     * priority; the visibility key below works the same way.
     */
    LONG_PUSH_DB_PRIORITY,
    LONG_PUSH_DB_VISIBILITY,
    STRING_REGISTRATION_ID,
    STRING_ABX_NOTIFICATION_ID,
    STRING_USER_ID,
    BOOLEAN_IS_DO_NOT_DISTURB_ENABLE,
    /** "HHmmHHmm": start then end */
    STRING_DO_NOT_DISTURB_TIME_RANGE,
    BOOLEAN_IS_PUSH_ENABLE,
    BOOLEAN_IS_PUSH_ENABLE_OS,
    STRING_LAST_FIRSTOPEN_ID,
    /** created once by PushManager.getDeviceId */
    STRING_DEVICE_ID,
    /** the saved user properties, a JSON object */
    STRING_USER_PROPERTIES,
    /** the SDK status the server's config gives: "active", "pause" or "stop" */
    STRING_SDK_STATUS,
    /** set by forget-me */
    BOOLEAN_GDPR_FORGET_ME,
    /** the shown pushes, a JSON array of {eventId, notification_time} */
    STRING_PUSH_EVENTS,
    /** the notification colours, a JSON object "name=value" -> ARGB */
    STRING_PUSH_COLORS
}
