/*
 * Acts as the SDK's entry point for push and app lifecycle. The constructor points the static
 * endpoint URLs at a server chosen from manifest meta-data, wires the app components and the event
 * dispatcher, and registers the instance with the push subscription registry. Most later calls
 * either read or write settings through the data registry, or hand work to the dispatcher as typed
 * messages, often after checking SDK status or that a user id exists. Resume and pause callbacks
 * drop repeats that arrive within 10 ms, and they show or close in-app messages. Push display is
 * gated by SDK status and a stored do-not-disturb window, and notification ids are kept as a JSON
 * array to detect repeats.
 */
package io.selvedex.sdk.disabled;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;

import com.google.firebase.messaging.RemoteMessage;

import app.selvedex.facade.SelveDexFacade;

import receiver.PushBroadcastReceiver;

import model.ErrorResult;
import model.ErrorResultWithCode;
import model.ErrorResultWithId;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.AppComponents;
import io.selvedex.sdk.core.AppComponentsImpl;
import io.selvedex.sdk.core.DefaultLogSink;
import io.selvedex.sdk.core.LogSink;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.CloseReason;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.domain.model.UserProperty;
import io.selvedex.sdk.domain.model.UserPropertySnapshot;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.endpoint.ApiEndpoints;
import io.selvedex.sdk.endpoint.SdkConfig;
import io.selvedex.sdk.pushevents.PushEventManager;
import io.selvedex.sdk.pushevents.PushSubscriptionRegistry;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.repository.SdkConfigImpl;
import io.selvedex.sdk.status.SdkStatusChecker;
import io.selvedex.sdk.storage.DataRegistryKey;
import io.selvedex.sdk.storage.DataUnit;
import io.selvedex.sdk.ui.push.models.PushEvent;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {

    /**
     * Created with the instance and cast to EventDispatcherImpl wherever it is used.
     * initController fills in its components, queues and executor before the constructor calls its
     * initialize.
     */
    public SdkMarker controller = new EventDispatcherImpl();
    /**
     * Overwritten by the message and lifecycle callbacks with the latest context they receive.
     */
    public Context context;

    /**
     * Set in the constructor to the given components, or to a new AppComponentsImpl when null. The
     * code casts it to AppComponentsImpl throughout, so any other implementation fails with a
     * ClassCastException.
     */
    public AppComponents components = null;
    public PushSubscriptionRegistry _pushRegistry = null;
    public PushEventManager _pushEventManager = null;

    /**
     * The order matters. Endpoints are set before anything can build a request, components must
     * exist before initController casts and reads them, and the dispatcher is initialized last,
     * once its executor and queues exist.
     */
    public PushManager(final Context context, final String apiKey, final String secretKey, final AppComponents appComponents) {
        this.context = context;

        // Rewrites the process-wide static URLs in ApiEndpoints, so a second instance overwrites
        // the endpoints of the first.
        applyServerEndpoints(context);
        this.components = appComponents == null ? new AppComponentsImpl() : appComponents;
        ((AppComponentsImpl) components).initialize(context, this, controller);

        initController(this.components);

        // Registers this instance with the registry's shared singleton. The push event manager
        // created on the next line is kept in this instance's own field.
        this._pushRegistry = PushSubscriptionRegistry.getInstance();
        this._pushEventManager = new PushEventManager(this, ((AppComponentsImpl) components).getEventRecordStore());
        _pushRegistry.register(this);

        ((EventDispatcherImpl) controller).initialize(context, apiKey, secretKey);
    }

    /**
     * Throws a ClassCastException or NullPointerException if components is not an initialized
     * AppComponentsImpl, which is why callers wrap it in try.
     */
    public final DataRegistry getDataRegistry() {
        return ((AppComponentsImpl) components).dataRegistry;
    }

    /**
     * 푸시 설정 값을 바꿉니다.
     */
    public void setPushProperties(int priority, int visibility) {
        // Both ints are widened to long for storage. A failure to submit is only logged, so the
        // first value can be saved even when the second is not.
        try {
            getDataRegistry().submit(new DataUnit(DataRegistryKey.LONG_PUSH_DB_PRIORITY, (long) priority, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            getDataRegistry().submit(new DataUnit(DataRegistryKey.LONG_PUSH_DB_VISIBILITY, (long) visibility, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set push properties", true);
        }
    }

    /**
     * Millisecond timestamps that start at 0, so the first resume or pause always passes the
     * repeat check.
     */
    public long _lastResumeTime;
    public long _lastPauseTime;

    /**
     * True when less than 10 ms have passed since lastTime. For example, lastTime 1000 checked at
     * 1005 gives 5 < 10, which is true and drops the call.
     */
    public final boolean isRecentCall(long lastTime) {
        final long PREVENT_DUPLICATE_MS = 10;
        return System.currentTimeMillis() - lastTime < PREVENT_DUPLICATE_MS;
    }

    /**
     * Builds the user properties that fit under the key limit without saving or dispatching them.
     * Input is truncated to the limit and typed first, then keys are taken in iteration order
     * while the running count, which starts at the size of the stored snapshot, stays below the
     * limit. Example: limit 100 with 98 stored and three new keys adds two, and the third stops
     * the loop.
     */
    public final UserProperty updateLocalUserProperties(JSONObject properties) {
        final UserProperty localUserProperty = new UserProperty();
        final UserPropertySnapshot oldActualUserProperty = ((EventDispatcherImpl) controller).getUserProperties();
        properties = CommonUtils.parseValueWithDataType(CommonUtils.truncate(properties, getMaxPropertyKeys()), CommonUtils.FixType.PREFIX);
        Iterator<String> keys = properties.keys();

        int totalUserPropertiesCount = oldActualUserProperty.properties.size();
        while (keys.hasNext()) {
            String key = keys.next();

            try {
                // Existing keys count against the limit even when a new key would replace one, so
                // the limit can stop keys that would not grow the set.
                if (totalUserPropertiesCount < ((AppComponentsImpl) components).propertyLimits.maxPropertyKeys) {
                    localUserProperty.put(key, properties.get(key));
                    totalUserPropertiesCount += 1;
                } else {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + ((AppComponentsImpl) components).propertyLimits.maxPropertyKeys, true);
                    break;
                }
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: ", e, true);
            }
        }
        return localUserProperty;
    }

    /**
     * Does not build a notification itself. It turns the message data into a Bundle and broadcasts
     * it to PushBroadcastReceiver under the receive action, so that receiver does the handling.
     */
    public void onMessageReceived(final Context context, final RemoteMessage remoteMessage) {
        this.context = context;
        AbxLog.i("onMessageReceived() from: " + remoteMessage.getFrom() + " priority: " + remoteMessage.getPriority() + " original_priority: " + remoteMessage.getOriginalPriority(), true);
        // Hand the message data over to the SDK's push receiver
        Intent intent = new Intent(context, PushBroadcastReceiver.class);
        intent.setAction("com.google.android.fcm.intent.RECEIVE");
        intent.putExtras(CommonUtils.convertToBundle(remoteMessage.getData()));
        context.sendBroadcast(intent);
    }

    /**
     * Returns early while the SDK is unavailable; otherwise it only logs, and the bridge and
     * autoCancel arguments go unused.
     */
    public void onBigTextPush(final Context context, final SelveDexFacade.LegacyBridge bridge, final boolean autoCancel) {
        if (isSdkUnavailable()) return;

        AbxLog.d("bigTextPushProperties are null!", false);
    }

    /**
     * Same as onBigTextPush: returns early while the SDK is unavailable; otherwise it only logs.
     */
    public void onBigPicturePush(final Context context, final SelveDexFacade.ExtendedBridge bridge, final boolean autoCancel) {
        if (isSdkUnavailable()) return;

        AbxLog.d("bigPicturePushProperties are null!", false);
    }

    /**
     * The timestamp is stored before any work, so a second resume within 10 ms returns without
     * touching in-app messages or the dispatcher.
     */
    public void onResume(final Activity activity) {
        this.context = activity.getApplicationContext();
        if (isRecentCall(_lastResumeTime)) {
            AbxLog.w("duplicate call prevented: onResume", true);
            return;
        }
        _lastResumeTime = System.currentTimeMillis();
        InAppMessageManager inAppMgr = InAppMessageManager.SingletonHolder.INSTANCE;
        inAppMgr.setActivity(activity);

        // The pending message is read from its holder with get(), which can yield null; only a
        // non-null message is shown.
        DfnInAppMessage pendingMessage = CommonUtils.isNull(inAppMgr.pendingMessage) ? null : inAppMgr.pendingMessage.get();
        if (CommonUtils.notNull(pendingMessage)) {
            inAppMgr.show(pendingMessage, null, true);
            // The holder is cleared and dropped after showing, so the same pending message is not
            // shown again on the next resume.
            if (CommonUtils.notNull(inAppMgr.pendingMessage)) {
                inAppMgr.pendingMessage.clear();
                inAppMgr.pendingMessage = null;
            }
        }
        ((EventDispatcherImpl) controller).onResume(activity);
    }


    public void onPause(final Activity activity) {
        // The activity may be null. In that case the context is kept and null is passed on in the
        // ON_PAUSE message.
        if (activity != null) {
            this.context = activity.getApplicationContext();
        }
        if (isRecentCall(_lastPauseTime)) {
            AbxLog.w("duplicate call prevented: onPause", true);
            return;
        }
        // After a pause the in-app message is closed and detached from the activity, the
        // foreground flag is cleared and the session tracker is paused, all before ON_PAUSE is
        // queued to the dispatcher.
        _lastPauseTime = System.currentTimeMillis();
        InAppMessageManager inAppMgr = InAppMessageManager.SingletonHolder.INSTANCE;
        inAppMgr.close(CloseReason.ON_PAUSE);
        inAppMgr.setActivity(null);
        EventDispatcherImpl dispatcher = (EventDispatcherImpl) controller;
        ((AppComponentsImpl) dispatcher.components).foregroundState.isForeground.set(false);
        ((AppComponentsImpl) dispatcher.components).sessionTracker.onPause();
        dispatcher.dispatch(EventDispatcherImpl.MessageType.ON_PAUSE, activity);
    }


    /**
     * Runs asynchronously on the dispatcher. The flag travels boxed as a Boolean in the message.
     */
    public void fetchInAppMessage(final boolean forcedServerRequest, final Completion<Result<Empty>> completion) {
        ((EventDispatcherImpl) controller).dispatch(EventDispatcherImpl.MessageType.FETCH_IN_APP_MESSAGE, Boolean.valueOf(forcedServerRequest), completion);
    }

    /**
     * Reads two application meta-data values. Any failure, such as missing meta-data, is logged
     * and leaves mode 0 and an empty region, which selects production outside region ap1.
     */
    public void applyServerEndpoints(final Context context) {
        int buildMode = 0;
        try {
            buildMode = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("SelvedexServerMode");
        } catch (Exception e) {
            AbxLog.e(e, true);
        }

        String region = "";
        try {
            region = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("DfnRegion");
        } catch (Exception e) {
            AbxLog.e(e, true);
        }

        // getString can return null, and comparing from the literal side keeps that null from
        // throwing.
        boolean isSeoul = "ap1".equals(region);
        // Mode 1 selects QA and mode 2 selects stage. The default branch sits before case 2 but is
        // reached only for values with no case of their own, so 0 and any unknown mode select
        // production.
        switch (buildMode) {
            case 1: // QA (Dev)
                ApiEndpoints.eventBaseUrl = isSeoul ? "https://ap1.event-qa.vendor-one.example" : "https://ap2.event-qa.vendor-one.example";
                ApiEndpoints.inAppCampaignUrl = isSeoul ? "https://iam-api-dev.ap1.gf.vendor-one.example/api/v6/inappmessage/campaigns/get" : "https://iam-api-dev.gf.vendor-two.example/api/v6/inappmessage/campaigns/get";
                ApiEndpoints.gdprBaseUrl = isSeoul ? "https://gdpr-qa.vendor-one.example" : "https://gdpr-qa.vendor-two.example";
                ApiEndpoints.webApiBaseUrl = isSeoul ? "https://web-api-dev.ap1.gf.vendor-one.example" : "https://web-api-dev.ap2.gf.vendor-one.example";
                ApiEndpoints.idsUrl = ApiEndpoints.eventBaseUrl + ApiEndpoints.idsPath;
                ApiEndpoints.configUrl = "https://static.vendor-two.example/dev/sdk.config/%s/config.json";
                ApiEndpoints.profileUrl = isSeoul ? "https://ap1.sdk-qa.vendor-one.example/api/v1/users/profile" : "https://ap2.sdk-qa.vendor-one.example/api/v1/users/profile";
                ApiEndpoints.profileUpdateUrl = isSeoul ? "https://ap1.sdk-qa.vendor-one.example/api/v1/users/profile/update" : "https://ap2.sdk-qa.vendor-one.example/api/v1/users/profile/update";
                ApiEndpoints.ciUpdateUrl = isSeoul ? "https://ap1.sdk-qa.vendor-one.example/api/v1/users/ci/update" : "https://ap2.sdk-qa.vendor-one.example/api/v1/users/ci/update";
                AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_DEV_SERVER" + (isSeoul ? "_SEOUL" : ""), true);
                break;

            default: // Production
                ApiEndpoints.eventBaseUrl = isSeoul ? "https://ap1.event.vendor-one.example" : "https://ap2.event.vendor-one.example";
                ApiEndpoints.inAppCampaignUrl = isSeoul ? "https://iam-api.ap1.gf.vendor-one.example/api/v6/inappmessage/campaigns/get" : "https://iam-api.gf.vendor-two.example/api/v6/inappmessage/campaigns/get";
                ApiEndpoints.gdprBaseUrl = isSeoul ? "https://gdpr.vendor-one.example" : "https://gdpr.vendor-two.example";
                ApiEndpoints.webApiBaseUrl = isSeoul ? "https://web-api.ap1.gf.vendor-one.example" : "https://web-api.ap2.gf.vendor-one.example";
                ApiEndpoints.configUrl = "https://static.vendor-two.example/prod/sdk.config/%s/config.json";
                ApiEndpoints.profileUrl = isSeoul ? "https://ap1.sdk.vendor-one.example/api/v1/users/profile" : "https://ap2.sdk.vendor-one.example/api/v1/users/profile";
                ApiEndpoints.profileUpdateUrl = isSeoul ? "https://ap1.sdk.vendor-one.example/api/v1/users/profile/update" : "https://ap2.sdk.vendor-one.example/api/v1/users/profile/update";
                ApiEndpoints.ciUpdateUrl = isSeoul ? "https://ap1.sdk.vendor-one.example/api/v1/users/ci/update" : "https://ap2.sdk.vendor-one.example/api/v1/users/ci/update";
                if (isSeoul)
                    AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_LIVE_SERVER_SEOUL", true);
                break;

            case 2: // Stage
                ApiEndpoints.eventBaseUrl = isSeoul ? "https://ap1.event-stage.vendor-one.example" : "https://ap2.event-stage.vendor-one.example";
                ApiEndpoints.inAppCampaignUrl = isSeoul ? "https://iam-api.ap1.gf.vendor-one.example/api/v6/inappmessage/campaigns/get" : "https://iam-api.gf.vendor-two.example/api/v6/inappmessage/campaigns/get";
                ApiEndpoints.gdprBaseUrl = isSeoul ? "https://gdpr.vendor-one.example" : "https://gdpr.vendor-two.example";
                ApiEndpoints.webApiBaseUrl = isSeoul ? "https://web-api.ap1.gf.vendor-one.example" : "https://web-api.ap2.gf.vendor-one.example";
                ApiEndpoints.configUrl = "https://static.vendor-two.example/prod/sdk.config/%s/config.json";
                ApiEndpoints.profileUrl = isSeoul ? "https://ap1.sdk.vendor-one.example/api/v1/users/profile" : "https://ap2.sdk.vendor-one.example/api/v1/users/profile";
                ApiEndpoints.profileUpdateUrl = isSeoul ? "https://ap1.sdk.vendor-one.example/api/v1/users/profile/update" : "https://ap2.sdk.vendor-one.example/api/v1/users/profile/update";
                ApiEndpoints.ciUpdateUrl = isSeoul ? "https://ap1.sdk.vendor-one.example/api/v1/users/ci/update" : "https://ap2.sdk.vendor-one.example/api/v1/users/ci/update";
                AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_STAGE_SERVER" + (isSeoul ? "_SEOUL" : ""), true);
                break;
        }

        // The derived URLs are built after the switch, so they follow whichever base URLs the
        // chosen mode set. idsUrl is rebuilt here for every mode, including production, whose
        // branch does not set it.
        ApiEndpoints.gdprRequestUrl = ApiEndpoints.gdprBaseUrl + "/api/opengdpr_requests";
        ApiEndpoints.bulkEventUrl = ApiEndpoints.eventBaseUrl + "/api/v6/event/bulk/%s";
        ApiEndpoints.deferredDeeplinkUrl = ApiEndpoints.eventBaseUrl + "/api/v6/deferred-deeplink2/%s";
        ApiEndpoints.driveWorksUrl = ApiEndpoints.eventBaseUrl + "/api/v6/drworks/%s";
        ApiEndpoints.actionHistoryListUrl = ApiEndpoints.webApiBaseUrl + "/api/v6/ActionHistory/List";
        ApiEndpoints.actionHistoryDeviceUrl = ApiEndpoints.webApiBaseUrl + "/api/v6/actionhistory/%s/device/%s";
        ApiEndpoints.actionHistoryUserUrl = ApiEndpoints.webApiBaseUrl + "/api/v6/actionhistory/%s/user/%s";
        ApiEndpoints.idsUrl = ApiEndpoints.eventBaseUrl + ApiEndpoints.idsPath;
        ApiEndpoints.attributionUrl = ApiEndpoints.eventBaseUrl + "/api/v1/attribution/%s";
    }

    /**
     * Prepares the dispatcher before it starts. The single-thread executor runs dispatched work
     * one item at a time in submission order, and fresh queues drop anything queued earlier on
     * this dispatcher.
     */
    public final void initController(final AppComponents appComponents) {
        EventDispatcherImpl dispatcher = (EventDispatcherImpl) controller;
        dispatcher.components = appComponents;
        AppComponentsImpl componentsImpl = (AppComponentsImpl) appComponents;
        LogSink logSink;
        // Falls back to a DefaultLogSink if reading the component's sink throws.
        try {
            logSink = componentsImpl.logSink;
        } catch (Exception e) {
            logSink = new DefaultLogSink();
        }
        dispatcher.logSink = logSink;
        dispatcher.executor = Executors.newSingleThreadExecutor();
        dispatcher.pendingEvents = new ConcurrentLinkedQueue<>();
        dispatcher.pendingMessages = new ConcurrentLinkedQueue<>();
        try {
            dispatcher.dataRegistry = ((AppComponentsImpl) dispatcher.components).dataRegistry;
            // State is restored from the data registry before the config and event processor are
            // attached. Any failure here reports an init failure instead of throwing out of the
            // constructor.
            dispatcher.restoreState();
            SdkConfig sdkConfig = dispatcher.sdkConfig = ((AppComponentsImpl) appComponents).sdkConfig;
            dispatcher.eventProcessor = new EventProcessor(dispatcher.components, sdkConfig);
        } catch (Exception e) {
            AbxLog.d(e.toString(), true);
            dispatcher.onInitFailed("Cannot start controller.");
        }
    }

    /**
     * SDK status is checked before do-not-disturb, so only the first reason that blocks the push
     * is logged.
     */
    public boolean canShowPush() {
        String logDescription;
        if (isSdkUnavailable()) {
            logDescription = "Push service is not available : due to SDK status (pause / stop / gdpr)";
        } else if (isDoNotDisturbActive()) {
            logDescription = "it's DoNotDisturb time. push won't be shown.";
        } else {
            return true;
        }

        AbxLog.w(logDescription, true);
        return false;
    }

    /**
     * Does nothing while the SDK is unavailable. A null or empty id is only logged.
     */
    public void setRegistrationId(final String registrationId) {
        if (isSdkUnavailable()) {
            return;
        }

        if (CommonUtils.isNullOrEmpty(registrationId)) {
            AbxLog.w("RegistrationId is null", true);
        } else {
            String oldRegistrationId = "";
            if (controller != null) {
                try {
                    // If the stored id cannot be read, the old id stays empty and the new id is
                    // treated as changed.
                    oldRegistrationId = ((EventDispatcherImpl) controller).dataRegistry.get(DataRegistryKey.STRING_REGISTRATION_ID, (String) null);
                } catch (final Exception e) {
                    AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
                }
            }

            // Saves and reports only when the id differs from the stored one. If the save fails,
            // the method returns before queuing the set_push event.
            if (CommonUtils.isNullOrEmpty(oldRegistrationId) || !oldRegistrationId.equals(registrationId)) {
                try {
                    getDataRegistry().submit(new DataUnit(DataRegistryKey.STRING_REGISTRATION_ID, registrationId, 5, "com.igaworks.v2.core.push.PushController", true));
                } catch (final Exception e) {
                    AbxLog.w("getDataRegistry is called before controller.startcontroller", e, true);
                    return;
                }

                // set_push event 생성 및 전송
                ((EventDispatcherImpl) controller).addEvent(new EventRecord("abx", "set_push", null, 0L, 0L));
            }
        }
    }

    /**
     * Maps six enum values to opaque RGB colors. Any other value keeps the initial int. A null
     * color throws in the switch, and the exception is logged without setting a color.
     */
    public void setNotificationColor (String paramName, String paramValue, SelveDexFacade.Color color) {
        try {
            int colorToInt = -1;

            switch (color) {
                case BLUE : colorToInt = Color.rgb(0, 0, 255); break;
                case BLACK : colorToInt = Color.rgb(0, 0, 0); break;
                case RED : colorToInt = Color.rgb(255, 0, 0); break;
                case WHITE : colorToInt = Color.rgb(255, 255, 255); break;
                case GREEN : colorToInt = Color.rgb(0, 255, 0); break;
                case YELLOW : colorToInt = Color.rgb(255, 255, 0); break;
            }

            ((AppComponentsImpl) components).pushEventManager.setColor(paramName, paramValue, colorToInt);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    /**
     * Follows the same limit counting as updateLocalUserProperties, but stores each key under the
     * "abxwalterci_" prefix and dispatches the result to be saved. Example: key "grade" is saved
     * as "abxwalterci_grade".
     */
    public void updateCiProperties(final JSONObject params) {
        JSONObject ciUserProps = CommonUtils.parseValueWithDataType(CommonUtils.truncate(params, getMaxPropertyKeys()), CommonUtils.FixType.PREFIX);
        Iterator<String> keys = ciUserProps.keys();

        final UserPropertySnapshot oldActualUserProperty = ((EventDispatcherImpl) controller).getUserProperties();
        final UserProperty prefixedUserProperties = new UserProperty();

        int totalUserPropertiesCount = oldActualUserProperty.properties.size();
        while (keys.hasNext()) {
            String key = keys.next();

            try {
                if (totalUserPropertiesCount < ((AppComponentsImpl) components).propertyLimits.maxPropertyKeys) {
                    prefixedUserProperties.put("abxwalterci_" + key, ciUserProps.get(key));
                    totalUserPropertiesCount += 1;
                } else {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + ((AppComponentsImpl) components).propertyLimits.maxPropertyKeys, true);
                    break;
                }
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: ", e, true);
            }
        }

        ((EventDispatcherImpl) controller).dispatch(EventDispatcherImpl.MessageType.SAVE_USER_PROPERTY, prefixedUserProperties);
    }

    /**
     * Appends to the caller's array in place, then stores the whole array as a JSON string.
     */
    public final void saveNotificationId(JSONArray oldIds, int notificationId) {

        oldIds.put(notificationId);
        getDataRegistry().submit(new DataUnit(DataRegistryKey.STRING_ABX_NOTIFICATION_ID, oldIds.toString(), 5, "com.igaworks.v2.core.push.PushController", true));
    }

    /**
     * Records every checked id and reports whether it was seen before. Example: stored "[5,7]" and
     * id 7 returns true and stores "[5,7,7]"; id 9 returns false and stores "[5,7,9]".
     */
    public boolean isDuplicateNotification(final int notificationId) {

        if (controller == null) return false;

        String storedNotificationIds = "";
        JSONArray notificationIds = new JSONArray();

        try {
            storedNotificationIds = ((EventDispatcherImpl) controller).dataRegistry.get(DataRegistryKey.STRING_ABX_NOTIFICATION_ID, (String) null);
        } catch (final Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
        }

        // With nothing stored, a new one-element array is saved and false is returned.
        if (CommonUtils.isNullOrEmpty(storedNotificationIds)) {
            saveNotificationId(notificationIds, notificationId);
            return false;
        }

        boolean isDuplicate = false;

        try {
            notificationIds = new JSONArray(storedNotificationIds);
            for (int i=0; i< notificationIds.length(); i++) {
                int oldId = notificationIds.getInt(i);
                // Stored zeros are skipped, so an id of 0 never counts as a repeat.
                if (oldId != 0) {
                    if (oldId == notificationId) {
                        isDuplicate = true;
                        AbxLog.w("duplicate notification: " + notificationId, true);
                    }
                }
            }
        } catch (final JSONException e) {
            // On unreadable stored data, the method returns without storing the new id.
            AbxLog.w("Invalid json array", e, true);
            return isDuplicate;
        }

        saveNotificationId(notificationIds, notificationId);
        return isDuplicate;
    }

    /**
     * The stored user id wins. The id from the SDK config is used only when the stored one is null
     * or empty.
     */
    public String getUserId () {
        String userId = getDataRegistry().get(DataRegistryKey.STRING_USER_ID, "");
        if (CommonUtils.isNullOrEmpty(userId)) {
            userId = ((SdkConfigImpl) ((AppComponentsImpl) components).sdkConfig).getUserId();
        }

        return userId;
    }

    /**
     * The install's device id: created once, then read from storage.
     */
    public synchronized String getDeviceId() {
        // Synchronized so that two threads on this instance cannot each create and store a
        // different UUID on first use.
        String deviceId = getDataRegistry().get(DataRegistryKey.STRING_DEVICE_ID, "");
        if (CommonUtils.isNullOrEmpty(deviceId)) {
            deviceId = java.util.UUID.randomUUID().toString();
            getDataRegistry().submit(new DataUnit(DataRegistryKey.STRING_DEVICE_ID, deviceId, 5, "io.selvedex.sdk.disabled.PushManager", true));
        }
        return deviceId;
    }

    /**
     * Both action-history calls only queue a message, and results arrive through the completion on
     * the dispatcher's side.
     */
    public void fetchActionHistory(final String dfUserId, final ActionHistoryIdType type, final List<String> idList, final Completion<Result<List<ActionHistory>>> completion) {

        ((EventDispatcherImpl) controller).dispatch(EventDispatcherImpl.MessageType.FETCH_ACTION_HISTORY_FROM_SERVER, dfUserId, type, idList, completion);
    }

    public void deleteAllActionHistory(final String dfDeviceId, final ActionHistoryIdType type, final Completion<Result<Empty>> completion) {

        ((EventDispatcherImpl) controller).dispatch(EventDispatcherImpl.MessageType.DELETE_ALL_ACTION_HISTORY, dfDeviceId, type, completion);
    }

    /**
     * Returns an empty array while the SDK is unavailable, when the store cannot be parsed, or on
     * any other error, so callers never receive null.
     */
    public JSONArray getStoredPushEvents() {
        try {
            if (isSdkUnavailable()) return new JSONArray();

            PushEventManager pushEventManager = ((AppComponentsImpl) components).pushEventManager;
            JSONArray events;
            try {
                events = pushEventManager.store.getSavedPushEvents();
            } catch (JSONException e) {
                AbxLog.e(e, true);
                events = new JSONArray();
            }
            return events;
        }
        catch (Exception ex) {
            AbxLog.e(ex, true);
            return new JSONArray();
        }
    }

    /**
     * Entries that lack an int "eventId" or a long "notification_time" are skipped rather than
     * failing the whole list.
     */
    public List<PushEvent> getPushEvents() {
        ArrayList<PushEvent> pushEventList = new ArrayList<>();

        JSONArray jsonArray = getStoredPushEvents();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject innerObject  = jsonArray.getJSONObject(i);
                int eventId = innerObject.getInt("eventId");
                long notificationTime = innerObject.getLong("notification_time");
                PushEvent pushEvent = new PushEvent(eventId, notificationTime);
                pushEventList.add(pushEvent);
            } catch (JSONException e) {
                continue;
            }
        }

        return pushEventList;
    }

    /**
     * A null status and a missing user id each report a separate error code to the callback, when
     * one is given, without dispatching. The callback may be null.
     */
    public void setSubscriptionStatus(final SubscriptionStatus subscriptionStatus, final SelveDexFacade.ProductCallback callback) {
        if (CommonUtils.isNull(subscriptionStatus)) {
            AbxLog.e("setSubscriptionStatus() subscriptionStatus is null", false);
            if (!CommonUtils.isNull(callback)) {
                callback.onResult(new ErrorResultWithCode(-1, -253));
            }
            return;
        }

        if (CommonUtils.isNullOrEmpty(getUserId())) {
            AbxLog.e("setSubscriptionStatus() userId is null or empty", false);
            if (!CommonUtils.isNull(callback)) {
                callback.onResult(new ErrorResultWithCode(-1, -254));
            }

            return;
        }

        ((EventDispatcherImpl) controller).dispatch(EventDispatcherImpl.MessageType.SET_SUBSCRIPTION_STATUS, subscriptionStatus, callback);
    }


    /**
     * Only the user id is checked before the request is queued.
     */
    public void getSubscriptionStatus(final SelveDexFacade.ResultCallback callback) {
        if (CommonUtils.isNullOrEmpty(getUserId())) {
            AbxLog.e("getSubscriptionStatus() userId is null or empty", false);
            if (!CommonUtils.isNull(callback)) {
                callback.onResult(new ErrorResultWithId(-1, -254));
            }
            return;
        }

        ((EventDispatcherImpl) controller).dispatch(EventDispatcherImpl.MessageType.GET_SUBSCRIPTION_STATUS, callback);
    }

    /**
     * The value must be non-empty and a user id must exist. The key is passed on unchecked.
     */
    public void setCiProperty(final String key, final String value, final SelveDexFacade.KakaoIdCallback callback) {
        if (CommonUtils.isNullOrEmpty(value)) {
            AbxLog.e("setCiProperty() value is null or empty", false);
            if (!CommonUtils.isNull(callback)) {
                callback.onResult(new ErrorResult(-1, -253));
            }

            return;
        }

        if (CommonUtils.isNullOrEmpty(getUserId())) {
            AbxLog.e("setCiProperty() userId is null or empty", false);
            if (!CommonUtils.isNull(callback)) {
                callback.onResult(new ErrorResult(-1, -254));
            }

            return;
        }

        ((EventDispatcherImpl) controller).dispatch(EventDispatcherImpl.MessageType.SET_CI_PROPERTY, key, value, callback);
    }

    public int getMaxPropertyKeys() {
        return ((AppComponentsImpl) components).propertyLimits.maxPropertyKeys;
    }

    /**
     * Passes a no-op callback to the status check. If the check throws, the SDK is treated as
     * available.
     */
    public boolean isSdkUnavailable () {
        try {
            return SdkStatusChecker.check(((EventDispatcherImpl) controller).dataRegistry, () -> {
                return;
            });
        } catch (Exception ex) {
            AbxLog.e(ex, true);
            return false;
        }
    }

    /** doNotDisturb
     *  push starts    push ends
     *  |--------|-------|-------|--------|
     *  0      push     now     push     23:59
     *           ends            starts
     */
    public boolean isTimeInRange(Date now, Date start, Date end) {

        // Wraps the range past midnight: when the end is earlier than the start, the end moves to
        // the next day. Example for 22:00 to 07:00 checked at 01:00: end becomes tomorrow 07:00,
        // now is before start, so now also moves to tomorrow 01:00, which falls between 22:00 and
        // tomorrow 07:00, giving true. The end was moved when it falls on another weekday than the
        // start, which also holds across the end of a month. The Date arguments are changed in place.
        if (end.before(start)) {
            end.setDate(end.getDate() + 1);
        }

        if (now.before(start) && end.getDay() != start.getDay()) {
            now.setDate(now.getDate() + 1);
        }

        // Both comparisons are strict, so a time exactly at the start or end of the window is
        // outside it.
        if (now.after(start) && now.before(end)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * The window applies only when the flag is on and a range string is stored.
     */
    public boolean isDoNotDisturbActive() {

        if (controller == null) return false;

        boolean doNotDisturb = ((EventDispatcherImpl) controller).dataRegistry.get(DataRegistryKey.BOOLEAN_IS_DO_NOT_DISTURB_ENABLE, false);
        if (!doNotDisturb) return false;

        String pushDisturbRange = ((EventDispatcherImpl) controller).dataRegistry.get(DataRegistryKey.STRING_DO_NOT_DISTURB_TIME_RANGE, (String) null);
        if (CommonUtils.isNullOrEmpty(pushDisturbRange)) return false;

        try {
            // The range is read as four two-digit fields: start hour, start minute, end hour, end
            // minute. Example: "22000700" gives 22:00 to 07:00.
            int hour = Integer.parseInt(pushDisturbRange.substring(0,2));
            int minute = Integer.parseInt(pushDisturbRange.substring(2,4));
            // Start and end take today's date and the current seconds, with only hours and minutes
            // replaced.
            Date startTime = new Date();
            startTime.setHours(hour);
            startTime.setMinutes(minute);


            hour = Integer.parseInt(pushDisturbRange.substring(4,6));
            minute = Integer.parseInt(pushDisturbRange.substring(6,8));
            Date endTime = new Date();
            endTime.setHours(hour);
            endTime.setMinutes(minute);

            return isTimeInRange(new Date(), startTime, endTime);

        } catch (final Exception e) {
            // A range shorter than eight characters or with non-digit fields lands here and
            // disables the window.
            AbxLog.w(e, true);
            return false;
        }
    }

    public void setPushEnabled(final boolean isPushEnabled) {
        if (isSdkUnavailable()) return;

        // Skips the save and the event when the stored value already matches.
        if (isPushEnabled() == isPushEnabled) return;

        try {
            getDataRegistry().submit(new DataUnit(DataRegistryKey.BOOLEAN_IS_PUSH_ENABLE, isPushEnabled, 5, "com.igaworks.v2.core.push.PushController", true));
        } catch (final Exception e) {
            AbxLog.w("getDataRegistry is called before controller.startcontroller", e, true);
            return;
        }

        // set_push event 생성 및 전송
        ((EventDispatcherImpl) controller).addEvent(new EventRecord("abx", "set_push", null, 0L, 0L));
    }

    /**
     * Reports false when the value is unset or cannot be read.
     */
    public boolean isPushEnabled() {

        if (controller == null) return false;

        boolean isPushEnabled = false;
        try {
            isPushEnabled = ((EventDispatcherImpl) controller).dataRegistry.get(DataRegistryKey.BOOLEAN_IS_PUSH_ENABLE, false);
        } catch (final Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
        }

        return isPushEnabled;
    }

    /**
     * Reads a separate stored flag from the in-SDK setting, with the same false default on missing
     * or failed reads.
     */
    public boolean isOsPushEnabled() {

        if (controller == null) return false;

        boolean osPushEnabled = false;
        try {
            osPushEnabled = ((EventDispatcherImpl) controller).dataRegistry.get(DataRegistryKey.BOOLEAN_IS_PUSH_ENABLE_OS, false);
        } catch (final Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
        }

        return osPushEnabled;
    }


    public boolean isFirstOpen() {
        if (controller == null) return false;

        boolean firstOpen = false;

        try {
            String lastFirstOpenId = ((EventDispatcherImpl) controller).dataRegistry.get(DataRegistryKey.STRING_LAST_FIRSTOPEN_ID, (String) null);

            // Only an absent id means first open. A stored empty string counts as already opened,
            // and a failed read gives false.
            if (lastFirstOpenId == null) {
                firstOpen = true;
            }

        } catch (final Exception e) {
            AbxLog.w("getDataRegistry is called before controller.startcontroller.", e, true);
        }

        return firstOpen;
    }
}
