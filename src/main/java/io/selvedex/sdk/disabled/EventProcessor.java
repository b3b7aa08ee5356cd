/*
 * Turns the SDK's calls into JSON requests and runs them synchronously through the components'
 * network client. baseBody supplies the app key, device id and user id that every request starts
 * from. toJson serialises one queued event, and upload wraps a batch of them together with the
 * push details. send is the only place an ApiRequest is built, so each method here blocks its
 * caller until the response arrives and lets IOException propagate.
 */
package io.selvedex.sdk.disabled;

import io.selvedex.sdk.api.ApiResponse;
import io.selvedex.sdk.core.AppComponents;
import io.selvedex.sdk.core.AppComponentsImpl;
import io.selvedex.sdk.domain.model.ApiRequest;
import io.selvedex.sdk.endpoint.ApiEndpoints;
import io.selvedex.sdk.endpoint.SdkConfig;
import io.selvedex.sdk.event.DeferredDeeplinkData;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.repository.SdkConfigImpl;
import io.selvedex.sdk.storage.DataRegistryKey;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the SDK's requests and sends them through the components' network client: event
 * uploads, the first-open deferred deeplink, and the user calls.
 */
public class EventProcessor {

    public final AppComponents components;
    public final SdkConfig sdkConfig;

    public EventProcessor(AppComponents components, SdkConfig sdkConfig) {
        this.components = components;
        this.sdkConfig = sdkConfig;
    }

    /**
     * Reads the app key from the config given at construction, which must be an SdkConfigImpl.
     */
    public String appKey() {
        return ((SdkConfigImpl) sdkConfig).appKey;
    }

    public String deviceId() {
        return ((AppComponentsImpl) components).pushManager.getDeviceId();
    }

    public ApiResponse send(ApiRequest.Method method, String url, JSONObject body) throws IOException {
        // A null body becomes a request without a body; otherwise the JSON is sent in its string
        // form.
        ApiRequest request = new ApiRequest(method, url, body == null ? null : body.toString());
        return ((AppComponentsImpl) components).networkClient().newCall(request).execute();
    }

    /** A body with the app key, device id and user id, to which the caller adds its fields. */
    public JSONObject baseBody() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("app_key", appKey());
        body.put("device_id", deviceId());
        // org.json drops a key put with a null value, so without a user id the body has no user_id
        // field.
        body.put("user_id", ((SdkConfigImpl) sdkConfig).getUserId());
        return body;
    }

    public static JSONObject toJson(EventRecord event) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event_uuid", event.eventUuid);
        // A missing session id is written as JSON null, so the key is always present; missing
        // properties become an empty object.
        json.put("session_id", event.sessionId == null ? JSONObject.NULL : event.sessionId);
        json.put("namespace", event.namespace);
        json.put("event_name", event.eventName);
        json.put("properties", event.properties == null ? new JSONObject() : new JSONObject(event.properties));
        json.put("start_time", event.startTime);
        json.put("end_time", event.endTime);
        json.put("sent_count", event.sentCount);
        json.put("retry_count", event.retryCount);
        json.put("created_at", event.createdAt);
        return json;
    }

    /**
     * Posts the events to the bulk URL, with the stored push token and push-enable flags, so the
     * server knows where it may push; true when the server accepted them.
     */
    public boolean upload(List<EventRecord> events) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (EventRecord event : events) {
            array.put(toJson(event));
        }
        JSONObject body = baseBody();
        body.put("events", array);
        AppComponentsImpl impl = (AppComponentsImpl) components;
        // An empty string when no registration id is stored.
        body.put("push_token", impl.dataRegistry.get(DataRegistryKey.STRING_REGISTRATION_ID, ""));
        body.put("push_enable", impl.pushManager.isPushEnabled());
        body.put("os_push_enable", impl.pushManager.isOsPushEnabled());
        // The bulk URL is formatted with the app key, and only whether the response counts as
        // successful is returned.
        return send(ApiRequest.Method.POST, String.format(ApiEndpoints.bulkEventUrl, appKey()), body).isSuccessful();
    }

    /** Asks the server for this install's deferred deeplink; null when it has none. */
    public DeferredDeeplinkData requestDeferredDeeplink() throws IOException, JSONException {
        ApiResponse response = send(ApiRequest.Method.POST, String.format(ApiEndpoints.deferredDeeplinkUrl, appKey()), baseBody());
        JSONObject json = response.json();
        String deeplink = json.optString("deeplink", "");
        // Null when the request is refused, or when the answer has no deeplink or an empty one.
        if (!response.isSuccessful() || deeplink.isEmpty()) return null;
        // extra is null when the answer carries no extra object.
        return new DeferredDeeplinkData(deeplink, json.optJSONObject("extra"));
    }
}
