/*
 * Routes each SDK request as a typed message. dispatch holds a message in pendingMessages until
 * networkReady; then dispatch or drainPendingMessages hands it to the executor, where handle casts
 * its arguments and calls the matching method, which talks to the server through eventProcessor.
 * Events take their own path: addEvent queues them, flush schedules upload, and upload sends the
 * whole queue as one batch and puts it back on failure. Once onInitFailed has created disabledSdk,
 * dispatch, addEvent and onResume hand their work to that object instead.
 */
package io.selvedex.sdk.disabled;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

import app.selvedex.facade.SelveDexFacade;

import io.selvedex.sdk.action.CompletionTask;
import io.selvedex.sdk.api.ApiResponse;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.AppComponents;
import io.selvedex.sdk.core.AppComponentsImpl;
import io.selvedex.sdk.core.EventController;
import io.selvedex.sdk.core.LogSink;
import io.selvedex.sdk.core.ObserverRegistry;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ApiRequest;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.EventData;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.ResultCallback;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.domain.model.UserProperty;
import io.selvedex.sdk.domain.model.UserPropertySnapshot;
import io.selvedex.sdk.endpoint.ApiEndpoints;
import io.selvedex.sdk.endpoint.SdkConfig;
import io.selvedex.sdk.event.DeferredDeeplinkData;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.repository.SdkConfigImpl;
import io.selvedex.sdk.storage.DataRegistryKey;
import io.selvedex.sdk.storage.DataUnit;
import io.selvedex.sdk.utils.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

import model.ErrorResult;
import model.ErrorResultWithCode;
import model.ErrorResultWithId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's controller. Messages and uploads run one at a time, in order, on the single-thread
 * executor. Nothing goes to the network before an activity has resumed: messages dispatched
 * earlier wait in pendingMessages and events in pendingEvents. Queued events are uploaded to
 * {@link ApiEndpoints#bulkEventUrl} when the upload settings' count is reached, on their timer,
 * on pause and on {@link #flush()}.
 */
public class EventDispatcherImpl implements SdkMarker, EventController {

    /**
     * Each constant has one case in handle and, except GDPR_FORGET_ME, one in toDisabledSdk. The
     * args dispatched with it must match the positions and types that case casts; for example,
     * LOGIN takes a user id and then a completion.
     */
    public enum MessageType {
        DEEPLINK,
        OPEN_IN_APP_MESSAGE,
        SAVE_USER_PROPERTY,
        GDPR_FORGET_ME,
        LOGIN,
        LOGOUT,
        LOG_SAME_EVENT_WITH_PAGING,
        ON_PAUSE,
        FETCH_IN_APP_MESSAGE,
        FETCH_ACTION_HISTORY_FROM_SERVER,
        DELETE_ALL_ACTION_HISTORY,
        SET_SUBSCRIPTION_STATUS,
        GET_SUBSCRIPTION_STATUS,
        SET_CI_PROPERTY
    }

    /**
     * Expected to be an AppComponentsImpl: impl() casts it, so any other implementation fails with
     * ClassCastException on first use.
     */
    public AppComponents components;
    public LogSink logSink;
    public ExecutorService executor;
    /**
     * Filled by addEvent from any thread. It is emptied by upload, which drains it or clears it
     * when the SDK is unavailable, and by forgetMe.
     */
    public ConcurrentLinkedQueue<EventRecord> pendingEvents;
    /** each entry: { MessageType, Object[] args } */
    public ConcurrentLinkedQueue<Object[]> pendingMessages;
    public DataRegistry dataRegistry;
    public SdkConfig sdkConfig;
    /**
     * Every server request of this class is built and sent through it, synchronously on the thread
     * that calls it.
     */
    public EventProcessor eventProcessor;

    /** true once an activity has resumed: from then on the SDK uses the network */
    public volatile boolean networkReady = false;
    /** the reason given to onInitFailed, null while the controller works */
    public volatile String initFailureReason;
    /** set by onInitFailed: while it exists, every dispatched message goes to it */
    public volatile DisabledSdk disabledSdk;

    /** The outcomes of the SDK's start, of the restart request and of the delete-user-data request; each is logged. */
    public static class Callbacks {
        /**
         * These callbacks only log the status and message; no state changes with the outcome.
         */
        public static class InitCallback implements ResultCallback<String> {
            @Override
            public void onResult(Status status, String message) {
                AbxLog.d("initialize: " + status + " " + message, true);
            }
        }

        public static class RestartCallback implements ResultCallback<String> {
            @Override
            public void onResult(Status status, String message) {
                AbxLog.d("restart: " + status + " " + message, true);
            }
        }

        public static class DeleteCallback implements ResultCallback<String> {
            @Override
            public void onResult(Status status, String message) {
                AbxLog.d("delete user data: " + status + " " + message, true);
            }
        }
    }

    public void initialize(Context context, String apiKey, String secretKey) {
        // the components' config: the dispatcher's own is not set when the controller failed to start
        ((SdkConfigImpl) impl().sdkConfig).appKey = apiKey;
        // While the controller works, initialize only records the app key. After a failed start it
        // also forwards the call, so the disabled SDK can answer InitCallback.
        if (disabledSdk != null) disabledSdk.initialize(context, apiKey, secretKey, new Callbacks.InitCallback());
    }

    /** Reads the stored state once, so a registry that can't be read fails the start. */
    public void restoreState() {
        // With nothing stored, the default is logged, e.g. "restoreState: sdk status active".
        AbxLog.d("restoreState: sdk status " + dataRegistry.get(DataRegistryKey.STRING_SDK_STATUS, "active"), true);
    }

    /**
     * From the moment disabledSdk is set, dispatch (except for forget-me), addEvent and onResume
     * send their work to it. Nothing in this class sets it back to null.
     */
    public void onInitFailed(String reason) {
        initFailureReason = reason;
        AbxLog.e("controller start failed: " + reason, true);
        // Assigned after initFailureReason; both fields are volatile, so a thread that sees
        // disabledSdk non-null also sees the reason.
        disabledSdk = new DisabledSdk(reason, components, impl().sdkConfig);
    }

    public AppComponentsImpl impl() {
        return (AppComponentsImpl) components;
    }

    /**
     * Empty when nothing is stored or the stored text is not valid JSON, because
     * storedUserProperties falls back to an empty object.
     */
    public UserPropertySnapshot getUserProperties() {
        return new UserPropertySnapshot(CommonUtils.getMapFromJSONObject(storedUserProperties()));
    }

    public JSONObject storedUserProperties() {
        try {
            return new JSONObject(dataRegistry.get(DataRegistryKey.STRING_USER_PROPERTIES, "{}"));
        } catch (JSONException e) {
            // Unreadable stored text counts as no properties, so the next saveUserProperty writes
            // back only the keys it adds.
            return new JSONObject();
        }
    }

    /**
     * Foreground, session start and the OS notification state; on the first resume the network
     * work starts (timer, waiting messages); the first open is handled once per install.
     */
    public void onResume(Activity activity) {
        // set first, so a controller restarted while the disabled SDK had the resume knows of it
        networkReady = true;
        // Read once, so the null check and the call use the same instance even if another thread
        // sets the field meanwhile.
        DisabledSdk disabled = disabledSdk;
        if (disabled != null) {
            disabled.onResume(activity);
            // The disabled SDK takes the whole resume: the foreground flag, session, timer,
            // waiting messages and first open are all left untouched here.
            return;
        }
        AppComponentsImpl impl = impl();
        impl.foregroundState.isForeground.set(true);
        // Computed before sessionTracker.onResume sets active. It is true only when no session is
        // open, so a second resume without a pause in between repeats neither the config refresh
        // nor the in-app fetch.
        boolean sessionStarts = !impl.sessionTracker.active;
        impl.sessionTracker.onResume();
        // Observers run on the calling thread, before any of the executor work below.
        ObserverRegistry.PUSH_ENABLE.notify(NotificationManagerCompat.from(activity).areNotificationsEnabled());
        // the config refresh at each session start
        if (sessionStarts) executor.execute(new CompletionTask(impl.sdkConfig)::execute);
        // Started on every resume; onPause stops it.
        impl.uploadSettings.startTimer();
        // Messages that waited for the network go to the executor first, in the order they were
        // dispatched, ahead of the auto-fetch and first-open work queued below.
        drainPendingMessages();
        // the SDK's own in-app fetch at each session start; its result goes to the auto-fetch listener
        if (sessionStarts) dispatch(MessageType.FETCH_IN_APP_MESSAGE, Boolean.FALSE, (Completion<Result<Empty>>) ObserverRegistry.IN_APP_MESSAGE_AUTO_FETCH::notify);
        // Runs on the executor because it makes a network request; it returns at once unless the
        // push manager reports a first open.
        executor.execute(this::handleFirstOpen);
        // addEvent never flushes before networkReady, so a backlog gathered before this resume is
        // flushed here. For example, with countInterval 30 and 42 queued events, one upload sends
        // all 42.
        if (pendingEvents.size() >= impl.uploadSettings.countInterval) flush();
    }

    public void handleFirstOpen() {
        try {
            // A first open while the SDK is unavailable records nothing.
            if (!impl().pushManager.isFirstOpen() || impl().pushManager.isSdkUnavailable()) return;
            // Queued with start and end time 0 before the deeplink request, so it is queued even
            // when that request fails.
            EventRecord firstOpen = new EventRecord("abx", "first_open", null, 0L, 0L);
            addEvent(firstOpen);
            DeferredDeeplinkData data = null;
            try {
                data = eventProcessor.requestDeferredDeeplink();
            } catch (Exception e) {
                // A failed deeplink request is only logged; the first-open id below is still
                // stored.
                AbxLog.w("deferred deeplink request failed", e, true);
            }
            // Stores the uuid of the first_open event under STRING_LAST_FIRSTOPEN_ID.
            dataRegistry.submit(new DataUnit(DataRegistryKey.STRING_LAST_FIRSTOPEN_ID, firstOpen.eventUuid, 5, "io.selvedex.sdk.disabled.EventDispatcherImpl", true));
            if (data != null) {
                // Observers hear only of a deeplink the server returned; none are notified when it
                // has none.
                ObserverRegistry.DEFERRED_DEEPLINK.notify(data);
            }
        } catch (Exception e) {
            // Any failure is logged here, so it never leaves the executor task.
            AbxLog.e("first open: ", e, true);
        }
    }

    /**
     * May be called from any thread and returns at once. The work runs later on the executor, or
     * on this thread when it goes to the disabled SDK.
     */
    public void dispatch(final MessageType type, final Object... args) {
        DisabledSdk disabled = disabledSdk;
        // forget-me has no counterpart in SdkApi and keeps its own handler
        if (disabled != null && type != MessageType.GDPR_FORGET_ME) {
            toDisabledSdk(disabled, type, args);
            return;
        }
        if (!networkReady) {
            pendingMessages.add(new Object[]{type, args});
            // Checked again after queuing. If onResume set networkReady and drained the queue
            // between the first check and the add, this message would otherwise wait for the next
            // resume. A repeated drain submits nothing twice, because poll hands out each entry
            // once.
            if (networkReady) drainPendingMessages();
            return;
        }
        // Once networkReady is set, messages skip the queue and are submitted in the order in
        // which dispatch is called.
        executor.execute(() -> handle(type, args));
    }

    /**
     * poll removes each entry as it takes it, so concurrent drains from onResume and dispatch
     * never submit one message twice; entries are submitted in queue order.
     */
    public void drainPendingMessages() {
        Object[] message;
        while ((message = pendingMessages.poll()) != null) {
            final MessageType type = (MessageType) message[0];
            final Object[] args = (Object[]) message[1];
            executor.execute(() -> handle(type, args));
        }
    }

    /** Hands the message to the disabled SDK on the calling thread. */
    @SuppressWarnings("unchecked")
    public void toDisabledSdk(DisabledSdk disabled, MessageType type, Object[] args) {
        // There is no case for GDPR_FORGET_ME, because dispatch never routes it here; a type
        // without a case is ignored.
        switch (type) {
            case DEEPLINK:
                disabled.deeplink((Activity) args[0]);
                break;
            case OPEN_IN_APP_MESSAGE:
                disabled.openInAppMessage((String) args[0], (Completion<Result<Empty>>) args[1]);
                break;
            case FETCH_IN_APP_MESSAGE:
                disabled.fetchInAppMessage((Boolean) args[0], (Completion<Result<Empty>>) args[1]);
                break;
            case SAVE_USER_PROPERTY:
                disabled.saveUserProperty((UserProperty) args[0]);
                break;
            case LOGIN:
                disabled.login((String) args[0], (Completion<Result<Response>>) args[1]);
                break;
            case LOGOUT:
                disabled.logout((Completion<Result<Response>>) args[0]);
                break;
            case LOG_SAME_EVENT_WITH_PAGING:
                disabled.logSameEventWithPaging((String) args[0], (String) args[1], (List<JSONObject>) args[2]);
                break;
            case ON_PAUSE:
                disabled.onPause();
                break;
            case FETCH_ACTION_HISTORY_FROM_SERVER:
                disabled.fetchActionHistoryFromServer((String) args[0], (ActionHistoryIdType) args[1], (List<String>) args[2],
                        (Completion<Result<List<ActionHistory>>>) args[3]);
                break;
            case DELETE_ALL_ACTION_HISTORY:
                disabled.deleteAllActionHistory((String) args[0], (ActionHistoryIdType) args[1], (Completion<Result<Empty>>) args[2]);
                break;
            case SET_SUBSCRIPTION_STATUS:
                // Unlike the calls in handle, the subscription and CI calls here also hand the
                // data registry to the disabled SDK.
                disabled.setSubscriptionStatus((SubscriptionStatus) args[0], (SelveDexFacade.ProductCallback) args[1], dataRegistry);
                break;
            case GET_SUBSCRIPTION_STATUS:
                disabled.getSubscriptionStatus((SelveDexFacade.ResultCallback) args[0], dataRegistry);
                break;
            case SET_CI_PROPERTY:
                disabled.setCiProperty((String) args[0], (String) args[1], (SelveDexFacade.KakaoIdCallback) args[2], dataRegistry);
                break;
        }
    }

    /**
     * Runs on the executor and casts the arguments by position, as dispatch received them. A wrong
     * type, too few arguments or any exception from the called method is logged with the message
     * type and the message is dropped; a completion it carried may then never be called.
     */
    @SuppressWarnings("unchecked")
    public void handle(MessageType type, Object[] args) {
        try {
            switch (type) {
                case DEEPLINK:
                    deeplink((Activity) args[0]);
                    break;
                case OPEN_IN_APP_MESSAGE:
                    openInAppMessage((String) args[0], (Completion<Result<Empty>>) args[1]);
                    break;
                case FETCH_IN_APP_MESSAGE:
                    fetchInAppMessage((Boolean) args[0], (Completion<Result<Empty>>) args[1]);
                    break;
                case SAVE_USER_PROPERTY:
                    saveUserProperty((UserProperty) args[0]);
                    break;
                case GDPR_FORGET_ME:
                    forgetMe();
                    break;
                case LOGIN:
                    login((String) args[0], (Completion<Result<Response>>) args[1]);
                    break;
                case LOGOUT:
                    logout((Completion<Result<Response>>) args[0]);
                    break;
                case LOG_SAME_EVENT_WITH_PAGING:
                    logSameEventWithPaging((String) args[0], (String) args[1], (List<JSONObject>) args[2]);
                    break;
                case ON_PAUSE:
                    onPause();
                    break;
                case FETCH_ACTION_HISTORY_FROM_SERVER:
                    fetchActionHistoryFromServer((String) args[0], (ActionHistoryIdType) args[1], (List<String>) args[2],
                            (Completion<Result<List<ActionHistory>>>) args[3]);
                    break;
                case DELETE_ALL_ACTION_HISTORY:
                    deleteAllActionHistory((String) args[0], (ActionHistoryIdType) args[1], (Completion<Result<Empty>>) args[2]);
                    break;
                case SET_SUBSCRIPTION_STATUS:
                    setSubscriptionStatus((SubscriptionStatus) args[0], (SelveDexFacade.ProductCallback) args[1]);
                    break;
                case GET_SUBSCRIPTION_STATUS:
                    getSubscriptionStatus((SelveDexFacade.ResultCallback) args[0]);
                    break;
                case SET_CI_PROPERTY:
                    setCiProperty((String) args[0], (String) args[1], (SelveDexFacade.KakaoIdCallback) args[2]);
                    break;
            }
        } catch (Exception e) {
            // The type is part of the log text, so a dropped message can be told apart from
            // others.
            AbxLog.e("dispatch " + type + ": ", e, true);
        }
    }

    /**
     * Queues the event and reports it to the app's event data listener; a full count starts an
     * upload. While the disabled SDK exists, the event goes to it instead.
     */
    @Override
    public void addEvent(EventRecord event) {
        DisabledSdk disabled = disabledSdk;
        if (disabled != null) {
            disabled.logEvent(event);
            return;
        }
        pendingEvents.add(event);
        // The app's listener, when set, hears every event on the adding thread, including the
        // SDK's own session and first_open events.
        SelveDexFacade.EventDataListener listener = SelveDexFacade.getEventDataListener();
        if (listener != null) listener.onEvent(new EventData(event.namespace, event.eventName, event.properties));
        // Before the first resume, events only accumulate. After it, reaching the count schedules
        // an upload; with countInterval 20, for example, the 20th event triggers one. Several
        // flushes may queue up; those that find the queue empty return without a request.
        if (networkReady && pendingEvents.size() >= impl().uploadSettings.countInterval) {
            flush();
        }
    }

    /** Uploads the queued events (on the executor). */
    public void flush() {
        // Returns at once; the upload runs after any messages already on the executor.
        executor.execute(this::upload);
    }

    public void upload() {
        // Before any resume nothing is sent, and the events stay queued.
        if (!networkReady) return;
        // When the push manager reports the SDK unavailable, queued events are discarded instead
        // of sent.
        if (impl().pushManager.isSdkUnavailable()) {
            pendingEvents.clear();
            return;
        }
        // Takes everything queued at this moment; events added during the request wait for the
        // next upload.
        List<EventRecord> batch = new ArrayList<>();
        EventRecord event;
        while ((event = pendingEvents.poll()) != null) {
            batch.add(event);
        }
        if (batch.isEmpty()) return;
        // An exception counts as a failed upload, the same as a refused one.
        boolean sent = false;
        try {
            sent = eventProcessor.upload(batch);
        } catch (Exception e) {
            AbxLog.w("event upload failed", e, true);
        }
        // Failed events go back at the tail, behind any events queued meanwhile. Their retryCount
        // rises by one per failure, and toJson sends it as retry_count.
        if (!sent) {
            // kept for the next upload
            for (EventRecord failed : batch) {
                failed.retryCount++;
                pendingEvents.add(failed);
            }
        }
    }

    /**
     * Reached through ON_PAUSE, this already runs on the executor, so upload is called directly
     * rather than through flush.
     */
    public void onPause() {
        impl().uploadSettings.stopTimer();
        upload();
    }

    public void deeplink(Activity activity) {
        // The data URI of the intent that opened the activity; an intent without one notifies
        // nobody.
        Uri data = activity.getIntent().getData();
        if (data != null) {
            ObserverRegistry.DEEPLINK.notify(data.toString());
        }
    }

    /**
     * The event name comes first and the namespace second, while EventRecord takes the namespace
     * first. Each page becomes one event with its fields as properties and times 0; an empty list
     * adds nothing.
     */
    public void logSameEventWithPaging(String eventName, String namespace, List<JSONObject> pages) {
        for (JSONObject page : pages) {
            addEvent(new EventRecord(namespace, eventName, CommonUtils.getMapFromJSONObject(page), 0L, 0L));
        }
    }

    /** Adds the properties to the stored ones and sends them to the server. */
    public void saveUserProperty(UserProperty userProperty) throws Exception {
        // Merged key by key: a new value replaces a stored one with the same key. For example,
        // stored {a:1, b:2} plus {b:3} is stored as {a:1, b:3}, while the server receives only
        // {b:3}.
        JSONObject stored = storedUserProperties();
        Iterator<String> keys = userProperty.properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            stored.put(key, userProperty.properties.get(key));
        }
        // Stored before the request, so the local copy keeps the change even when sending fails or
        // is refused.
        dataRegistry.submit(new DataUnit(DataRegistryKey.STRING_USER_PROPERTIES, stored.toString(), 5, "io.selvedex.sdk.disabled.EventDispatcherImpl", true));
        JSONObject body = eventProcessor.baseBody();
        body.put("properties", userProperty.properties);
        ApiResponse response = eventProcessor.send(ApiRequest.Method.POST, ApiEndpoints.profileUpdateUrl, body);
        // A refused update is only logged; exceptions reach handle, which logs them.
        if (!response.isSuccessful()) AbxLog.w("user property update answered " + response.code, true);
    }

    public void login(String userId, Completion<Result<Response>> completion) {
        // login and logout differ only in the action string put into the body.
        profileCall("login", completion);
    }

    public void logout(Completion<Result<Response>> completion) {
        profileCall("logout", completion);
    }

    /**
     * Always builds a result and hands it to the completion when one is given; see the two cases
     * below.
     */
    public void profileCall(String action, Completion<Result<Response>> completion) {
        Result<Response> result;
        try {
            JSONObject body = eventProcessor.baseBody();
            body.put("action", action);
            ApiResponse response = eventProcessor.send(ApiRequest.Method.POST, ApiEndpoints.profileUrl, body);
            // A successful response gives an empty Response; otherwise the error text carries the
            // code, e.g. "logout failed: HTTP 500".
            result = response.isSuccessful()
                    ? Success.of(new Response())
                    : io.selvedex.sdk.domain.model.Error.of(action + " failed: HTTP " + response.code);
        } catch (Exception e) {
            // Exceptions, including a failed connection, become an Error instead of reaching
            // handle.
            result = io.selvedex.sdk.domain.model.Error.of(e);
        }
        if (completion != null) completion.handle(result);
    }

    /** Sends the erasure request; from then on the SDK is unavailable and sends no events. */
    public void forgetMe() {
        try {
            // Built by hand rather than from baseBody, so it holds only the request type, the app
            // key and a single device_id identity.
            JSONObject body = new JSONObject();
            body.put("subject_request_type", "erasure");
            body.put("app_key", eventProcessor.appKey());
            body.put("subject_identities", new JSONArray().put(new JSONObject()
                    .put("identity_type", "device_id").put("identity_value", eventProcessor.deviceId())));
            // The response is not inspected: the flag below is stored and the queued events are
            // cleared whatever the request's outcome.
            eventProcessor.send(ApiRequest.Method.POST, ApiEndpoints.gdprRequestUrl, body);
        } catch (Exception e) {
            AbxLog.w("gdpr request failed", e, true);
        }
        dataRegistry.submit(new DataUnit(DataRegistryKey.BOOLEAN_GDPR_FORGET_ME, true, 5, "io.selvedex.sdk.disabled.EventDispatcherImpl", true));
        pendingEvents.clear();
    }

    /** The in-app campaigns of the last fetch, by campaign id; null before the first one. */
    public volatile Map<String, DfnInAppMessage> inAppMessages;

    /**
     * FETCH_IN_APP_MESSAGE: asks {@link ApiEndpoints#inAppCampaignUrl} for the campaigns, downloads
     * their images and keeps them. Unless forced, campaigns already kept are not asked again.
     */
    public void fetchInAppMessage(boolean force, Completion<Result<Empty>> completion) {
        Result<Empty> result;
        try {
            // The session-start auto-fetch passes false, so once a fetch has succeeded, later
            // session starts answer success without a request.
            if (force || inAppMessages == null) {
                ApiResponse response = eventProcessor.send(ApiRequest.Method.POST, ApiEndpoints.inAppCampaignUrl, eventProcessor.baseBody());
                if (!response.isSuccessful()) {
                    throw new IOException("in-app campaigns: HTTP " + response.code);
                }
                // A response without a campaigns array stores an empty map, and later unforced
                // fetches then ask nothing.
                JSONArray campaigns = response.json().optJSONArray("campaigns");
                // Keeps the server's order; when a campaign id repeats, the later campaign wins.
                Map<String, DfnInAppMessage> kept = new LinkedHashMap<>();
                for (int i = 0; campaigns != null && i < campaigns.length(); i++) {
                    DfnInAppMessage message = new DfnInAppMessage(campaigns.getJSONObject(i));
                    // A failed image download aborts the whole fetch and leaves the previous
                    // campaigns in place.
                    message.downloadImages();
                    kept.put(message.getCampaignId(), message);
                }
                // The map is replaced only once it is complete, so openInAppMessage sees either
                // the old set or the new one, never a partial one.
                inAppMessages = kept;
            }
            result = Success.of(Empty.INSTANCE);
        } catch (Exception e) {
            AbxLog.w("in-app campaigns fetch failed", e, true);
            result = io.selvedex.sdk.domain.model.Error.of(e);
        }
        if (completion != null) completion.handle(result);
    }

    /** OPEN_IN_APP_MESSAGE: shows the kept campaign through the in-app message manager. */
    public void openInAppMessage(String campaignId, Completion<Result<Empty>> completion) {
        // Read once, because a fetch on the executor may replace the map.
        Map<String, DfnInAppMessage> kept = inAppMessages;
        DfnInAppMessage message = kept == null ? null : kept.get(campaignId);
        // Before any fetch, and for an unknown id, the completion gets an Error naming the id.
        if (message == null) {
            if (completion != null) completion.handle(io.selvedex.sdk.domain.model.Error.of("no in-app message " + campaignId));
            return;
        }
        InAppMessageManager.SingletonHolder.INSTANCE.show(message, completion, false);
    }

    /** FETCH_ACTION_HISTORY_FROM_SERVER: the action history the server holds for the id and event names. */
    public void fetchActionHistoryFromServer(String userId, ActionHistoryIdType idType, List<String> eventNames,
                                             Completion<Result<List<ActionHistory>>> completion) {
        Result<List<ActionHistory>> result;
        try {
            JSONObject body = eventProcessor.baseBody();
            body.put("id", userId);
            // Sends the enum constant's name, e.g. "USER_ID"; a null type sends "null".
            body.put("id_type", String.valueOf(idType));
            body.put("event_names", new JSONArray(eventNames));
            ApiResponse response = eventProcessor.send(ApiRequest.Method.POST, ApiEndpoints.actionHistoryListUrl, body);
            if (!response.isSuccessful()) {
                throw new IOException("action history: HTTP " + response.code);
            }
            // A missing actionHistory array gives an empty list and a success.
            JSONArray history = response.json().optJSONArray("actionHistory");
            List<ActionHistory> list = new ArrayList<>();
            for (int i = 0; history != null && i < history.length(); i++) {
                list.add(new ActionHistory(history.getJSONObject(i)));
            }
            result = Success.of(list);
        } catch (Exception e) {
            AbxLog.w("action history fetch failed", e, true);
            result = io.selvedex.sdk.domain.model.Error.of(e);
        }
        if (completion != null) completion.handle(result);
    }

    /** DELETE_ALL_ACTION_HISTORY: deletes on the server the action history of the user or device id, as the id type says. */
    public void deleteAllActionHistory(String id, ActionHistoryIdType idType, Completion<Result<Empty>> completion) {
        Result<Empty> result;
        try {
            // Only USER_ID picks the user URL; every other value, null included, picks the device
            // URL.
            String url = idType == ActionHistoryIdType.USER_ID ? ApiEndpoints.actionHistoryUserUrl : ApiEndpoints.actionHistoryDeviceUrl;
            // The URL format is filled with the app key and then the id. Uri.encode escapes the
            // id, so "a b/c" becomes "a%20b%2Fc" and adds no path separator. The DELETE has no
            // body.
            ApiResponse response = eventProcessor.send(ApiRequest.Method.DELETE, String.format(url, eventProcessor.appKey(), Uri.encode(id)), null);
            result = response.isSuccessful()
                    ? Success.of(Empty.INSTANCE)
                    : io.selvedex.sdk.domain.model.Error.of("action history delete: HTTP " + response.code);
        } catch (Exception e) {
            AbxLog.w("action history delete failed", e, true);
            result = io.selvedex.sdk.domain.model.Error.of(e);
        }
        if (completion != null) completion.handle(result);
    }

    /** SET_SUBSCRIPTION_STATUS: sends the user's subscription status to the server. */
    public void setSubscriptionStatus(SubscriptionStatus status, SelveDexFacade.ProductCallback callback) {
        // answer[0] is 0 or -1, and answer[1] is the HTTP code or -1, as set by userCiCall.
        int[] answer = userCiCall(ApiRequest.Method.POST, "subscription_status", status.data);
        if (callback != null) callback.onResult(new ErrorResultWithCode(answer[0], answer[1]));
    }

    /** GET_SUBSCRIPTION_STATUS: asks the server for the user's subscription status. */
    public void getSubscriptionStatus(SelveDexFacade.ResultCallback callback) {
        int[] answer = userCiCall(ApiRequest.Method.GET, null, null);
        if (callback != null) callback.onResult(new ErrorResultWithId(answer[0], answer[1]));
    }

    /** SET_CI_PROPERTY: sends the CI property (e.g. the kakao id) to the server. */
    public void setCiProperty(String key, String value, SelveDexFacade.KakaoIdCallback callback) {
        // The body's properties field holds an object with one key; setCiProperty("k", "v"), for
        // example, sends "properties": {"k": "v"}.
        int[] answer = userCiCall(ApiRequest.Method.POST, "properties", new JSONObject(Collections.singletonMap(key, value)));
        if (callback != null) callback.onResult(new ErrorResult(answer[0], answer[1]));
    }

    /**
     * One request to {@link ApiEndpoints#ciUpdateUrl} with the base fields (in the query of a GET,
     * else in the body with the given field). Answers {status, code}: {0, HTTP code} when the
     * server accepts it, {-1, HTTP code} when it refuses, {-1, -1} when no answer comes.
     */
    public int[] userCiCall(ApiRequest.Method method, String field, Object value) {
        try {
            JSONObject body = eventProcessor.baseBody();
            String url = ApiEndpoints.ciUpdateUrl;
            // For GET, the base fields move into the query string and no body is sent; field and
            // value are ignored.
            if (method == ApiRequest.Method.GET) {
                Uri.Builder query = Uri.parse(url).buildUpon();
                for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // getString turns non-string values into text; a null user id is already
                    // absent from baseBody, so it is absent from the query too.
                    query.appendQueryParameter(key, body.getString(key));
                }
                url = query.build().toString();
                body = null;
            } else {
                body.put(field, value);
            }
            ApiResponse response = eventProcessor.send(method, url, body);
            // For example, an accepted 200 answer gives {0, 200}, and a refused 500 answer gives
            // {-1, 500}.
            return new int[]{response.isSuccessful() ? 0 : -1, response.code};
        } catch (Exception e) {
            AbxLog.w("user request failed", e, true);
            // This also covers a failure while building the body, before any request was made.
            return new int[]{-1, -1};
        }
    }
}
