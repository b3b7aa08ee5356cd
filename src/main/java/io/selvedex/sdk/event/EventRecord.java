/*
 * Holds one analytics event: its identity, namespace and name, optional properties, start and end
 * times, send and retry counters, and a creation timestamp. The full constructor takes every field
 * as given, and the eight-argument form starts both counters at zero. The five-argument form
 * creates a new event with no session and generates its UUID and creation time from one clock
 * reading.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

import javax.annotation.Nullable;

public class EventRecord {

    public final String sessionId;

    public String eventUuid;

    public final String namespace;

    public final String eventName;

    /**
     * Null is allowed here, so readers need a null check before touching entries.
     */
    @Nullable
    public Map<String, Object> properties;

    public final long startTime;

    public final long endTime;

    public long sentCount;

    public long retryCount;

    public String createdAt;



    public EventRecord(String eventUuid, String sessionId, String namespace, String eventName, @Nullable Map<String, Object> properties, long startTime, long endTime, long sentCount, long retryCount, String createdAt) {
        CommonUtils.getCurrentUTCInDBFormat();
        this.sessionId = sessionId;
        this.eventUuid = eventUuid;
        this.namespace = namespace;
        this.eventName = eventName;
        this.properties = properties;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sentCount = sentCount;
        this.retryCount = retryCount;
        this.createdAt = createdAt;
    }

    public EventRecord(String eventUuid, String sessionId, String namespace, String eventName, @Nullable Map<String, Object> properties, long startTime, long endTime, String createdAt) {
        this(eventUuid, sessionId, namespace, eventName, properties, startTime, endTime, 0, 0, createdAt);
    }

    public EventRecord(String namespace, String eventName, @Nullable Map<String, Object> properties, long startTime, long endTime) {
        long firedAt = System.currentTimeMillis();
        this.sessionId = null;
        // The UUID and createdAt both come from the same firedAt value, so they describe the same
        // instant.
        this.eventUuid = CommonUtils.randomUUIDWithCurrentTime(firedAt);
        this.namespace = namespace;
        this.eventName = eventName;
        this.properties = properties;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sentCount = 0;
        this.retryCount = 0;
        this.createdAt = CommonUtils.getCurrentUTCInDBFormat(firedAt);
    }
}
