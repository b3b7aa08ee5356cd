package io.selvedex.sdk.core;

/** Limits on what users and events may carry. */
public class PropertyLimits {
    /** user properties held in total; also the attribute limit of one event */
    public int maxPropertyKeys = 100;
}
