/*
 * Routes an app's calls to a single PushManager core held in the static field core, which
 * initialize must create before most calls can do anything. Many methods first check
 * isSdkDisabled, then cast core.controller to EventDispatcherImpl and either add an EventRecord or
 * dispatch a typed message with its arguments; failures are caught and logged rather than thrown.
 * initialize also attaches one observer to each of five static ObserverRegistry instances, and
 * these observers forward deeplinks, in-app message clicks, auto-fetch results and push-enable
 * changes to the listener slots the app fills through static setters. Nested builders collect
 * event attributes, user properties and commerce products, and value classes and enums give named
 * constants for platforms, currencies, providers and upload intervals.
 */
package app.selvedex.facade;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.EventData;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.core.AppComponents;
import io.selvedex.sdk.core.AppComponentsImpl;
import io.selvedex.sdk.core.EventUploadSettings;
import io.selvedex.sdk.core.ObserverRegistry;
import io.selvedex.sdk.disabled.EventDispatcherImpl;
import io.selvedex.sdk.disabled.PushManager;
import io.selvedex.sdk.disabled.SdkMarker;
import io.selvedex.sdk.domain.model.UserProperty;
import io.selvedex.sdk.endpoint.SdkConfig;
import io.selvedex.sdk.event.DeferredDeeplinkData;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.push.BigPicturePushProperties;
import io.selvedex.sdk.push.BigTextPushProperties;
import io.selvedex.sdk.push.ContextBundleBase;
import io.selvedex.sdk.storage.DataRegistryKey;
import io.selvedex.sdk.storage.DataUnit;
import io.selvedex.sdk.utils.AttributeUtils;
import lifecycle.ActivityLifecycleTracker;
import model.CommerceResult;
import model.DeeplinkEvent;
import model.DeferredDeeplinkEvent;
import model.ErrorResult;
import model.ErrorResultWithCode;
import model.ErrorResultWithId;
import model.OptionResult;
import model.TrackingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for initialization, events, user properties and listeners.
 */
public class SelveDexFacade {
    /**
     * Listener slots are static and shared by the whole process; each is read only when its
     * observer fires, so it can be set before or after initialize, and a null slot makes that
     * observer skip the callback.
     */
    public static StringListener stringListener;
    public static DeferredDeeplinkListener deferredDeeplinkListener;
    public static DeeplinkListener deeplinkListener;
    public static DeeplinkEventListener deeplinkEventListener;
    public static InAppMessageClickListener inAppMessageClickListener;
    public static InAppMessageAutoFetchListener inAppMessageAutoFetchListener;
    public static EventDataListener eventDataListener;
    /**
     * Boxed flag set to TRUE once by initialize, before the core is built; later initialize calls
     * see it, refresh core.context and return early.
     */
    public static Boolean initialized = Boolean.FALSE;
    /**
     * Read only when initialize passes it to the PushManager constructor as the fourth argument,
     * so it has to be assigned before the first initialize call to have any effect.
     */
    public static AppComponents config = null;
    public static boolean flag = false;

    /**
     * core SDK object, created by initialize
     */
    public static PushManager core = null;

    /**
     * {@link InAppMessageAutoFetchListener} 객체를 반환한다.
     *
     * @return {@link InAppMessageAutoFetchListener}
     */
    public static InAppMessageAutoFetchListener getInAppMessageAutoFetchListener() {
        return inAppMessageAutoFetchListener;
    }

    /**
     * @return StringListener
     */
    public static StringListener getStringListener() {
        return stringListener;
    }

    /**
     * @return DeferredDeeplinkListener
     */
    public static DeferredDeeplinkListener getDeferredDeeplinkListener() {
        return deferredDeeplinkListener;
    }

    /**
     * @return DeeplinkListener
     */
    public static DeeplinkListener getDeeplinkListener() {
        return deeplinkListener;
    }

    /**
     * @return DeeplinkEventListener
     */
    public static DeeplinkEventListener getDeeplinkEventListener() {
        return deeplinkEventListener;
    }

    /**
     * Returns the {@link InAppMessageClickListener}
     *
     * @return InAppMessageClickListener
     */
    public static InAppMessageClickListener getInAppMessageClickListener() {
        return inAppMessageClickListener;
    }

    /**
     * Stores the application context and dispatches a deeplink request for the activity.
     *
     * @param activity the activity
     */
    public static void handleDeeplink(Activity activity) {
        try {
            // Before initialize, core is null and isSdkDisabled returns false, so execution
            // continues and the next core access throws; the catch below logs that instead of
            // surfacing it.
            if (isSdkDisabled()) {
                return;
            }

            // The application context is stored before dispatching, and dispatch happens only when
            // core.isFirstOpen() returns false.
            core.context = activity.getApplicationContext();
            if (!core.isFirstOpen()) {
                ((EventDispatcherImpl) core.controller).dispatch(EventDispatcherImpl.MessageType.DEEPLINK, activity);
            }
        } catch (Exception e) {
            // Catching here means callers of this facade never receive an exception, whether from
            // a null core, a failed cast of core.controller or an error inside the core.
            AbxLog.e(e, false);
        }
    }

    /**
     * Sends an event with event name
     *
     * @param eventName The name of the event to record an occurrence of.
     */
    public static void logCustomEvent(String eventName) {
        try {
            if (isSdkDisabled()) {
                return;
            }
            // Only null is rejected; an empty name is not checked and still becomes an event.
            if (eventName == null) {
                AbxLog.e("event:: null value for eventName. Cancel event logging.", true);
                return;
            }
            // Category "custom" with a null attribute map; the two trailing longs are 0L in every
            // EventRecord built in this file.
            EventRecord event = new EventRecord("custom", eventName, null, 0L, 0L);
            ((EventDispatcherImpl) core.controller).addEvent(event);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Sends an event with event name and {@link EventAttributes}
     *
     * @param eventName        Required. Event Name which defined by user.
     * @param eventAttributes Optional. Additional information for event and user.
     */
    public static void logCustomEventWithAttributes(final String eventName, EventAttributes eventAttributes) {
        try {
            if (isSdkDisabled()) {
                return;
            }
            if (eventName == null) {
                AbxLog.e("event:: null value for eventName. Cancel event logging.", true);
                return;
            }
            JSONObject parsedAttrs;
            if (eventAttributes == null) {
                // Replacing null with an empty EventAttributes lets the same parse path run, so
                // the event is still logged with an empty attribute map.
                AbxLog.e("event:: null value for attrModel. Auto change null to Empty AttrModel.", false);
                eventAttributes = new EventAttributes();
            }

            // Attributes pass through toJson, which sanitizes them and caps them at the core's
            // maximum key count, then parseValueWithDataType with FixType.PREFIX, then become a
            // map on the EventRecord.
            parsedAttrs = CommonUtils.parseValueWithDataType(eventAttributes.toJson("custom event"), CommonUtils.FixType.PREFIX);
            EventRecord event = new EventRecord("custom", eventName,
                    CommonUtils.getMapFromJSONObject(parsedAttrs), 0L, 0L);
            ((EventDispatcherImpl) core.controller).addEvent(event);

        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Passes the request to the core; the handler receives the result.
     *
     * @param handler callback receiving the {@link Result}
     */
    public static void resetActionHistory(final Completion<Result<Empty>> handler) {
        try {
            if (isSdkDisabled()) {
                // When disabled, the handler is answered at once with the SDK_DISABLED_STATE_ERROR
                // result and nothing reaches the core; otherwise the handler goes to
                // core.fetchInAppMessage with false.
                handler.handle(ActionHistoryError.SDK_DISABLED_STATE_ERROR.getError());
                return;
            }
            core.fetchInAppMessage(false, handler);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Opens the in-app message with the given id.
     *
     * @param campaignId the in-app message id
     * @param handler    callback receiving the {@link Result}
     */
    public static void openInAppMessage(String campaignId, Completion<Result<Empty>> handler) {
        try {
            if (isSdkDisabled()) {
                // Same disabled answer as resetActionHistory; otherwise campaignId and handler are
                // dispatched unchecked as an OPEN_IN_APP_MESSAGE message.
                handler.handle(ActionHistoryError.SDK_DISABLED_STATE_ERROR.getError());
                return;
            }
            ((EventDispatcherImpl) core.controller).dispatch(EventDispatcherImpl.MessageType.OPEN_IN_APP_MESSAGE, campaignId, handler);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Subclass only to keep chained put calls typed as CiProperties; key checks and storage come
     * from the final UserProperties.addProperty, and saveCiProperties reads the resulting
     * properties object.
     */
    public static class CiProperties extends UserProperties {

        /**
         * Adds a property key-value.
         *
         * @param key   the property name
         * @param value the property value
         * @return {@link SelveDexFacade.CiProperties} object for chained
         */
        @Override
        public CiProperties put(String key, Object value) {
            // super.put returns the UserProperties type, so returning this keeps the chain on the
            // subclass.
            super.put(key, value);
            return this;
        }
    }

    /**
     * Builder for event attributes; put filters keys, and toJson caps them using limits read from
     * SelveDexFacade.core, so toJson needs an initialized core to apply those limits.
     */
    public static class EventAttributes {

        /**
         * Event Attribute
         */
        public JSONObject attributes = new JSONObject();

        /**
         * Adds an event attribute key-value.
         *
         * <p>Keys that are empty, longer than 50 characters or invalid are skipped.
         *
         * @param key   the property name
         * @param value the property value
         * @return {@link SelveDexFacade.EventAttributes} object for chained
         */
        public EventAttributes put(final String key, final Object value) {
            try {
                // Checks run on the normalized key, not the raw one: an empty result, more than 50
                // characters or a key AttributeUtils rejects is skipped silently and the chain
                // continues. Example: a raw key that normalizes to 51 characters is dropped with
                // no log.
                final String normalizedKey = AttributeUtils.normalizeKey(key);
                if (CommonUtils.isNullOrEmpty(normalizedKey)) return this;
                if (normalizedKey.length() > 50) return this;
                if (AttributeUtils.isValidKey(normalizedKey)) {
                    // JSONObject.put replaces an earlier value for the same key, and a null value
                    // removes the key rather than storing null.
                    attributes.put(normalizedKey, value);
                }
            } catch (JSONException e) {
                // JSONObject.put throws for non-finite numbers such as NaN; the entry is skipped,
                // the error logged and this is still returned.
                AbxLog.e(e, true);
            }

            return this;
        }

        /**
         * Returns the converted JsonObject that was added with a key-value.
         *
         * @param where
         * @return JSONObject
         */
        public JSONObject toJson(final String where) {
            // Starts empty so a null attributes field yields an empty object instead of null.
            JSONObject selvedexAttributes = new JSONObject();
            try {
                if (attributes != null) selvedexAttributes = attributes;
                // Order is sanitize, then limit with the caller's where label, then truncate; both
                // limit and truncate use core.getMaxPropertyKeys().
                selvedexAttributes = CommonUtils.truncate(AttributeUtils.limit(AttributeUtils.sanitize(selvedexAttributes),
                        where, SelveDexFacade.core.getMaxPropertyKeys()), SelveDexFacade.core.getMaxPropertyKeys());
            } catch (Exception e) {
                // On failure, including a null core before initialize, the method returns whatever
                // selvedexAttributes held at that point, which is the unlimited attributes object.
                AbxLog.e(e, false);
            }

            return selvedexAttributes;
        }
    }

    /**
     * Manage the demographic data and user's uniquely owned attributes.
     */
    public static class UserProperties {
        /**
         * Filled only through addProperty and read directly by saveUserProperties and
         * saveCiProperties.
         */
        public JSONObject properties = new JSONObject();

        /**
         * Adds a user property key-value.
         *
         * @param key   the property name
         * @param value the property value
         * @return {@link SelveDexFacade.UserProperties} object for chained
         */
        public UserProperties put(final String key, final Object value) {
            // addProperty is final, so every subclass, CiProperties included, keeps the same key
            // rules.
            addProperty(key, value);
            return this;
        }

        public final void addProperty(final String key, final Object value) {
            // Unlike EventAttributes.put, adds are dropped while the SDK is disabled, so a builder
            // filled in that state stays empty.
            if (isSdkDisabled()) return;

            // The raw key is checked before normalization, and a null value is rejected here,
            // whereas EventAttributes.put would hand a null value to JSONObject.put.
            if (CommonUtils.isNullOrEmpty(key)) {
                AbxLog.w("Ignore addToUserProperties function :: property is null or empty string", true);
                return;
            }
            if (null == value) {
                AbxLog.w(String.format("Ignore addToUserProperties function :: null value for property %s", key), true);
                return;
            }
            String newKey;
            try {
                newKey = AttributeUtils.normalizeKey(key);
                if (CommonUtils.isNullOrEmpty(newKey))
                    return;
                // Same 50-character cap on the normalized key as in EventAttributes.put.
                if (newKey.length() > 50) return;

                if (AttributeUtils.isValidKey(newKey)) {
                    // reserved keys get the "c:" prefix
                    if ("user_id".equals(newKey)) {
                        newKey = "c:" + newKey;
                    }
                    if ("age".equals(newKey)) {
                        newKey = "c:" + newKey;
                    }
                    if ("gender".equals(newKey)) {
                        newKey = "c:" + newKey;
                    }
                    // A repeated key overwrites the earlier value in the same builder.
                    properties.put(newKey, value);
                }
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        }
    }

    /**
     * Sends the {@link UserProperties} to the core.
     *
     * @param userProperties Required. The user property object to set.
     */
    public static void saveUserProperties(final UserProperties userProperties) {
        try {
            if (isSdkDisabled()) return;

            // A null builder is logged as a warning and nothing reaches the core.
            if (userProperties == null) {
                AbxLog.w("Ignore saveUserProperties function :: null value for userProperties", true);
                return;
            }
            SdkMarker controller = core.controller;
            // The local store is updated first and the UserProperty it returns, not the raw JSON,
            // is what the SAVE_USER_PROPERTY message carries.
            UserProperty userProperty = core.updateLocalUserProperties(userProperties.properties);
            ((EventDispatcherImpl) controller).dispatch(EventDispatcherImpl.MessageType.SAVE_USER_PROPERTY, userProperty);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Builds a one-entry UserProperties under the key "abx:age" and saves it through the normal
     * path, so addProperty's normalization and key validation apply; the age value itself is not
     * range-checked.
     */
    public static void setAge(int age) {
        try {
            if (isSdkDisabled()) return;

            UserProperties userProperties = new UserProperties();
            userProperties.put("abx:age", age);
            saveUserProperties(userProperties);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    public static void setGender(Gender gender) {
        try {
            if (isSdkDisabled()) return;

            // Null falls back to UNKNOWN, whose code is 0, so a property is still saved.
            if (gender == null) {
                AbxLog.i("setGender: null value for gender >> Auto change null to AbxGender.UNKNOWN", true);
                gender = Gender.UNKNOWN;
            }
            UserProperties userProperties = new UserProperties();
            // Stores the integer code, not the enum name: MALE gives 2, FEMALE 1, UNKNOWN 0.
            userProperties.put("abx:gender", gender.getValue());
            saveUserProperties(userProperties);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Sends the {@link CiProperties} to the core.
     *
     * @param ciProperties Required. The CI property object to set.
     */
    @Deprecated
    public static void saveCiProperties(final CiProperties ciProperties) {
        try {
            if (isSdkDisabled()) return;

            // A null builder is logged at debug level and ignored.
            if (ciProperties == null) {
                AbxLog.d("ciProperties are null!", false);
                return;
            }
            // Goes straight to core.updateCiProperties with the JSON object; no controller message
            // is dispatched, unlike saveUserProperties.
            core.updateCiProperties(ciProperties.properties);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Sets the count interval for event uploads; values other than MIN, NORMAL and MAX fall back to NORMAL.
     */
    public static void setEventUploadCountInterval(EventUploadCountInterval interval) {
        try {
            if (isSdkDisabled()) return;

            int min = EventUploadCountInterval.MIN.getValue();
            int value = EventUploadCountInterval.NORMAL.getValue();
            int max = EventUploadCountInterval.MAX.getValue();
            // A null interval throws here; the catch logs it and the upload settings stay
            // unchanged.
            int requested = interval.getValue();
            // Example: NORMAL gives 30, and passing MAX gives requested 60, which matches max, so
            // 60 is stored; any value outside the three keeps the NORMAL default.
            if (requested == min || requested == value || requested == max) {
                value = requested;
            }
            ((AppComponentsImpl) core.components).uploadSettings.countInterval = value;
            AbxLog.v("set EventUploadCountInterval : " + value, true);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Sets the time interval for event uploads; values other than MIN, NORMAL and MAX fall back to NORMAL.
     */
    public static void setEventUploadTimeInterval(EventUploadTimeInterval interval) {
        try {
            if (isSdkDisabled()) return;

            int min = EventUploadTimeInterval.MIN.getValue();
            int value = EventUploadTimeInterval.NORMAL.getValue();
            int max = EventUploadTimeInterval.MAX.getValue();
            int requested = interval.getValue();
            // Example: MIN gives requested 30000, which matches min, so timeInterval becomes
            // 30000.
            if (requested == min || requested == value || requested == max) {
                value = requested;
            }
            EventUploadSettings uploadSettings = ((AppComponentsImpl) core.components).uploadSettings;
            uploadSettings.timeInterval = value;
            // Stopping and then starting the timer makes the new interval take effect at once
            // instead of after the current timer period.
            uploadSettings.stopTimer();
            uploadSettings.startTimer();
            AbxLog.v("set EventUploadTimeInterval : " + value, true);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Sets the listener that receives the deferred deep link url.
     *
     * @param stringListener the {@link StringListener} object
     */
    @Deprecated
    public static void setStringListener(final StringListener stringListener) {
        try {
            // Neither listener setter checks the disabled state or whether initialize ran, so
            // listeners can be registered at any time.
            SelveDexFacade.stringListener = stringListener;
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Sets the listener that receives deep link urls.
     *
     * @param deeplinkListener the {@link DeeplinkListener} object
     */
    @Deprecated
    public static void setDeeplinkListener(final DeeplinkListener deeplinkListener) {
        try {
            SelveDexFacade.deeplinkListener = deeplinkListener;
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Stores the application context of the activity.
     *
     * @param activity
     */
    @Deprecated
    public static void setApplicationContext(Activity activity) {
        try {
            // Replaces the context the core uses; before initialize core is null and the call only
            // logs an error.
            core.context = activity.getApplicationContext();
            SdkConfig unused = ((EventDispatcherImpl) core.controller).sdkConfig;
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * @param activity
     */
    @Deprecated
    public static void setActivity(Activity activity) {
        try {
            // Does the same as activityResumed; removeActivity passes its activity to onPause,
            // while clearActivity and activityPaused pass null.
            core.onResume(activity);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * @param activity
     */
    @Deprecated
    public static void removeActivity(Activity activity) {
        try {
            core.onPause(activity);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    @Deprecated
    public static void clearActivity() {
        try {
            // onPause is called with null, so no particular activity is named.
            core.onPause(null);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    public static void activityResumed(Activity activity) {
        try {
            core.onResume(activity);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    public static void activityPaused() {
        try {
            core.onPause(null);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * The SDK drops the activity: the in-app manager's current activity is cleared when it is
     * this one.
     */
    public static void activityDestroyed(Activity activity) {
        try {
            // Uses the in-app manager singleton and compares by reference, so only the exact
            // Activity instance it holds is cleared; destroying any other activity leaves it in
            // place.
            InAppMessageManager inAppMgr = InAppMessageManager.SingletonHolder.INSTANCE;
            if (inAppMgr.getCurrentActivity() == activity) {
                inAppMgr.setActivity(null);
            }
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Sends the GDPR forget-me request to the core.
     *
     * @param context unused
     */
    public static void forgetMe(final Context context) {
        // The context argument is ignored, and unlike most methods this one is not gated by
        // isSdkDisabled.
        try {
            ((EventDispatcherImpl) core.controller).dispatch(EventDispatcherImpl.MessageType.GDPR_FORGET_ME);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Returns {@link EventDataListener}
     *
     * @return {@link EventDataListener}
     */
    public static EventDataListener getEventDataListener() {
        return eventDataListener;
    }

    /**
     * Returns an empty string when the core is missing or throws, so callers should treat an empty
     * result as no id.
     */
    public static String getDeviceId() {
        String deviceId;
        try {
            deviceId = core.getDeviceId();
        } catch (Exception e) {
            AbxLog.e(e, false);
            deviceId = "";
        }
        return deviceId;
    }

    public static void initializeWithApplication(Application application, String appKey, String secretKey) {
        // The Application is passed on so its activity lifecycle callbacks get registered;
        // initializeWithContext passes null, so no ActivityLifecycleTracker is registered on that
        // path.
        initialize(application, application.getApplicationContext(), appKey, secretKey);
    }

    @Deprecated
    public static void initializeWithContext(Context context, String appKey, String secretKey) {
        initialize(null, context, appKey, secretKey);
    }

    public static void initialize(Application application, Context context, String appKey, String secretKey) {
        try {
            // Runs on every call, repeats included, before the already-initialized check.
            AbxLog.checkDebugAppInstalled(context);
            // On a repeat call the existing core still gets the new context before the early
            // return below.
            if (CommonUtils.notNull(core)) {
                core.context = context;
            }

            if (initialized) {
                Log.d("abxrm", "SelveDexRm is already initialized");
                return;
            }

            if (CommonUtils.notNull(application)) {
                // Reached only on the first call because of the initialized guard, so the tracker
                // is registered once.
                application.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
            }
            initialized = Boolean.TRUE;

            // The core is built with the static config and must exist before the observers below
            // can use it.
            core = new PushManager(context, appKey, secretKey, config);

            // each registry keeps only the observer registered here
            DeferredDeeplinkObserver deferredDeeplinkObserver = new DeferredDeeplinkObserver();
            // The five registries carry deferred deeplink data, a deeplink String, a click map, an
            // auto-fetch Result and a push-enable Boolean; each observer forwards its payload to a
            // static listener or to the core.
            ObserverRegistry<DeferredDeeplinkData> deferredDeeplinkRegistry = ObserverRegistry.DEFERRED_DEEPLINK;
            deferredDeeplinkRegistry.observers.clear();
            deferredDeeplinkRegistry.observers.add(deferredDeeplinkObserver);

            DeeplinkObserver deeplinkObserver = new DeeplinkObserver();
            ObserverRegistry<String> deeplinkRegistry = ObserverRegistry.DEEPLINK;
            deeplinkRegistry.observers.clear();
            deeplinkRegistry.observers.add(deeplinkObserver);

            InAppMessageClickObserver inAppMessageClickObserver = new InAppMessageClickObserver();
            ObserverRegistry<HashMap<String, Object>> inAppMessageClickRegistry = ObserverRegistry.IN_APP_MESSAGE_CLICK;
            inAppMessageClickRegistry.observers.clear();
            inAppMessageClickRegistry.observers.add(inAppMessageClickObserver);

            InAppMessageAutoFetchObserver inAppMessageAutoFetchObserver = new InAppMessageAutoFetchObserver();
            ObserverRegistry<Result<Empty>> inAppMessageAutoFetchRegistry = ObserverRegistry.IN_APP_MESSAGE_AUTO_FETCH;
            inAppMessageAutoFetchRegistry.observers.clear();
            inAppMessageAutoFetchRegistry.observers.add(inAppMessageAutoFetchObserver);

            PushEnableObserver pushEnableObserver = new PushEnableObserver();
            ObserverRegistry<Boolean> pushEnableRegistry = ObserverRegistry.PUSH_ENABLE;
            pushEnableRegistry.observers.clear();
            pushEnableRegistry.observers.add(pushEnableObserver);
        } catch (Exception e) {
            // Failures are only logged, so the caller gets no sign that initialization failed.
            AbxLog.e("init fail >> Error: ", e, false);
        }
    }

    /**
     * When the deeplink is non-null, the StringListener receives the raw deeplink first, then the
     * DeferredDeeplinkListener receives an event built from core.context, the deeplink and its
     * extra data; both fire if both are set.
     */
    public static class DeferredDeeplinkObserver implements IObserver<DeferredDeeplinkData> {
        @Override
        public void update(DeferredDeeplinkData data) {
            if (data.deeplink != null) {
                if (CommonUtils.notNull(getStringListener())) {
                    getStringListener().onValue(data.deeplink);
                }

                if (CommonUtils.notNull(getDeferredDeeplinkListener())) {
                    // The event needs core.context, so it is only built while a core exists.
                    if (!CommonUtils.isNull(core)) {
                        getDeferredDeeplinkListener().onDeferredDeeplink(new DeferredDeeplinkEvent(core.context, data.deeplink, data.extra));
                    } else {
                        AbxLog.d("abxFacade is null", true);
                    }
                } else {
                    return;
                }
            } else {
                // A null deeplink reaches neither listener and is only logged.
                AbxLog.d("deferredDeeplink is null", true);
            }
        }
    }

    public static class DeeplinkObserver implements IObserver<String> {
        @Override
        public void update(String deeplink) {
            if (CommonUtils.isNullOrEmpty(deeplink) == false) {
                // The literal text "null" is treated like a missing deeplink and dropped without
                // logging.
                if ("null".equals(deeplink)) {
                    return;
                }

                if (CommonUtils.notNull(getDeeplinkListener())) {
                    String urlString;
                    try {
                        // If decoding or parsing throws, the raw deeplink is passed on unchanged.
                        urlString = Uri.parse(Uri.decode(deeplink)).toString();
                    } catch (Exception e) {
                        urlString = deeplink;
                    }
                    getDeeplinkListener().onUrl(urlString);
                }

                if (CommonUtils.notNull(getDeeplinkEventListener())) {

                    if (!CommonUtils.isNull(core)) {
                        getDeeplinkEventListener().onDeeplink(new DeeplinkEvent(core.context, deeplink));
                    } else {
                        AbxLog.d("abxFacade is null", true);
                    }
                } else {
                    return;
                }
            } else {
                AbxLog.d("deeplink is null or empty", true);
            }
        }
    }

    /**
     * Reads four entries from the click map by the key constants below and hands them to the click
     * listener as separate arguments.
     */
    public static class InAppMessageClickObserver implements IObserver<HashMap<String, Object>> {
        public final String actionIdKey = "actionId";
        public final String actionTypeKey = "actionType";
        public final String actionArgKey = "actionArg";
        public final String isClosedKey = "isClosed";


        @Override
        public void update(HashMap<String, Object> data) {
            // The listener is checked before the data, so a missing listener is reported even when
            // the map is null.
            if (CommonUtils.notNull(getInAppMessageClickListener()) == false) {
                AbxLog.w("inAppMessageClickListener is null", true);
                return;
            }

            if (null == data) {
                AbxLog.w("InAppMessage click information is null", true);
                return;
            }

            // The map must hold String values for the three action keys and a Boolean under
            // isClosed, because that Boolean is unboxed for the listener's boolean parameter.
            getInAppMessageClickListener().onClick(
                    (String) data.get(actionIdKey),
                    (String) data.get(actionTypeKey),
                    (String) data.get(actionArgKey),
                    (Boolean) data.get(isClosedKey));
        }
    }

    /**
     * Forwards the fetch Result unchanged; without a listener it only logs a warning.
     */
    public static class InAppMessageAutoFetchObserver implements IObserver<Result<Empty>> {
        @Override
        public void update(Result<Empty> data) {
            if (CommonUtils.notNull(getInAppMessageAutoFetchListener()) == false) {
                AbxLog.w("dfnInAppMessageAutoFetchListener is null", true);
                return;
            }

            getInAppMessageAutoFetchListener().onResult(data);
        }
    }

    /**
     * Acts only when the reported OS push state differs from the core's current value: it stores
     * the new value under BOOLEAN_IS_PUSH_ENABLE_OS and then records an "abx" event named
     * "set_push".
     */
    public static class PushEnableObserver implements IObserver<Boolean> {
        @Override
        public void update(Boolean data) {
            PushManager pushManager = core;
            // Repeating the same state produces neither a registry write nor an event.
            if (pushManager.isOsPushEnabled() != data) {
                try {
                    pushManager.getDataRegistry().submit(new DataUnit(DataRegistryKey.BOOLEAN_IS_PUSH_ENABLE_OS, data, 5, "com.igaworks.v2.core.push.PushController", true));
                } catch (Exception e) {
                    // If the data registry is not available yet, the update is dropped and no
                    // event is recorded.
                    AbxLog.w("getDataRegistry is called before controller.startcontroller", e, true);
                    return;
                }

                EventRecord event = new EventRecord("abx", "set_push", null, 0L, 0L);
                ((EventDispatcherImpl) pushManager.controller).addEvent(event);

                AbxLog.d("CoreWrapper.updateOsPushEnable is called", true);
            }
        }
    }

    /**
     * Returns whether the core reports the SDK as disabled; false before initialization.
     *
     * @return
     */
    public static boolean isSdkDisabled() {
        // Before initialize this returns false, so callers pass the gate and then hit the null
        // core.
        if (CommonUtils.isNull(core)) {
            return false;
        }

        boolean isDisabled = false;
        try {
            // An exception from the core is logged and the SDK counts as enabled.
            isDisabled = core.isSdkUnavailable();
        } catch (Exception e) {
            AbxLog.e(e, false);
        }

        return isDisabled;
    }

    /**
     * Assigns a userId to send events and user information.
     *
     * @param userId the user id
     */
    public static void login(String userId) {
        // Delegates with a null callback, so failures are only logged.
        loginWithCallback(userId, null);
    }

    /**
     * Assigns a userId to send events and user information.
     *
     * @param userId   the user id
     * @param callback the optional {@link Completion} object
     */
    public static void loginWithCallback(String userId, Completion<Result<Response>> callback) {
        try {
            if (isSdkDisabled()) {
                if (CommonUtils.notNull(callback)) {
                    // Three early exits each answer the callback with an Error: disabled SDK, null
                    // id, or an id that is empty after trimming; with no callback they only log.
                    callback.handle(io.selvedex.sdk.domain.model.Error.of("Selvedex is Disabled"));
                }
                return;
            }

            if (null == userId) {
                AbxLog.e("userId is null", false);

                if (CommonUtils.notNull(callback)) {
                    callback.handle(io.selvedex.sdk.domain.model.Error.of("userId is null"));
                }

                return;
            }

            // Example: "  " trims to "" and is rejected as empty, while " abc " passes and is
            // stored untrimmed as " abc ".
            if (CommonUtils.isNullOrEmpty(userId.trim())) {
                AbxLog.e("userId is empty", false);

                if (CommonUtils.notNull(callback)) {
                    callback.handle(io.selvedex.sdk.domain.model.Error.of("userId is empty"));
                }

                return;
            }

            // The id is written to the data registry under STRING_USER_ID first, then a LOGIN
            // message is dispatched with the id and the callback.
            core.getDataRegistry().submit(new DataUnit(DataRegistryKey.STRING_USER_ID, userId, 5, "com.igaworks.v2.core.SelveDexRm", true));
            ((EventDispatcherImpl) core.controller).dispatch(EventDispatcherImpl.MessageType.LOGIN, userId, callback);
        } catch (Exception e) {
            AbxLog.e("login >> Error: ", e, false);

            if (CommonUtils.notNull(callback)) {
                // Unlike most methods here, an exception is also reported to the callback as an
                // Error, so callers learn of it.
                callback.handle(io.selvedex.sdk.domain.model.Error.of(e));
            }
        }
    }

    /**
     * Logout the current user.
     */
    public static void logout() {
        logoutWithCallback(null);
    }

    /**
     * Logout the current user.
     *
     * @param callback the optional {@link Completion} object
     */
    public static void logoutWithCallback(Completion<Result<Response>> callback) {
        try {
            if (isSdkDisabled()) {
                if (CommonUtils.notNull(callback)) {
                    callback.handle(io.selvedex.sdk.domain.model.Error.of("Selvedex is Disabled"));
                }
                return;
            }


            // Writes null under the same user id key and then dispatches LOGOUT; there is no check
            // that a user was logged in.
            core.getDataRegistry().submit(new DataUnit(DataRegistryKey.STRING_USER_ID, null, 5, "com.igaworks.v2.core.SelveDexRm", true));
            ((EventDispatcherImpl) core.controller).dispatch(EventDispatcherImpl.MessageType.LOGOUT, callback);
        } catch (Exception e) {
            AbxLog.e(e, false);

            if (CommonUtils.notNull(callback)) {
                callback.handle(io.selvedex.sdk.domain.model.Error.of(e));
            }
        }
    }

    /**
     * Sets the user's kakao id.
     *
     * @param kakaoId the kakao id
     */
    @Deprecated
    public static void setKakaoId(final String kakaoId) {
        try {
            if (isSdkDisabled()) return;
            // A null id is rejected here, but setKakaoIdWithCallback itself has no disabled or
            // null check and passes the value straight on.
            if (null == kakaoId) {
                AbxLog.w("Ignore setKakaoId function :: null value for kakaoId", true);
                return;
            }

            setKakaoIdWithCallback(kakaoId, null);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    public static void setKakaoIdWithCallback(final String kakaoId, final KakaoIdCallback callback) {
        try {
            // Stored through the core as the CI property "abx:kakao_id"; the callback is handed to
            // the core unchanged.
            core.setCiProperty("abx:kakao_id", kakaoId, callback);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Sends an "abx" event with the given attributes.
     *
     * @param event the event name.
     * @param attr  the {@link JSONObject} attributes
     */
    public static void logAbxEvent(String event, JSONObject attr) {
        try {
            // Records an "abx" category event with the attributes converted to a map; there is no
            // disabled or null-name check here.
            EventRecord abxEvent = new EventRecord("abx", event, CommonUtils.getMapFromJSONObject(attr), 0L, 0L);
            ((EventDispatcherImpl) core.controller).addEvent(abxEvent);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    /**
     * Sends the same "abx" event once per page of up to 100 products.
     */
    public static void logEventWithPaging(List<CommerceProduct> products,
                                          final String event,
                                          final JSONObject extraJsonObject) {
        try {
            // Example: 250 products split into chunks of 100 give three pages, each sent with the
            // same parsed extra attributes in one LOG_SAME_EVENT_WITH_PAGING message.
            List<List<CommerceProduct>> productPages = CommonUtils.split(products, 100);
            List<JSONArray> items = new ArrayList<>();
            List<JSONObject> pages = new ArrayList<>();

            for (List<CommerceProduct> productPage : productPages) {
                try {
                    // A chunk whose conversion throws is logged and skipped, so fewer pages are
                    // sent but the rest still go out.
                    items.add(AttributeUtils.productsToJson(productPage));
                } catch (JSONException e) {
                    AbxLog.e(e, false);
                }
            }

            for (JSONArray jsonArray : items) {
                // The extra object is parsed again for each page, and each page pairs one product
                // array with those parsed extras.
                pages.add(AttributeUtils.buildPage(jsonArray
                        , CommonUtils.parseValueWithDataType(extraJsonObject, CommonUtils.FixType.PREFIX)));
            }

            ((EventDispatcherImpl) core.controller).dispatch(EventDispatcherImpl.MessageType.LOG_SAME_EVENT_WITH_PAGING, event,
                    "abx",
                    pages
            );
        } catch (Exception e) {
            AbxLog.e(e, false);
        }
    }

    public interface InAppMessageAutoFetchListener {
        /**
         * Receives the result of an automatic in-app message fetch.
         *
         * @param result
         */
        void onResult(Result<Empty> result);
    }

    /**
     * Fed by DeferredDeeplinkObserver with the raw deferred deeplink, before the
     * DeferredDeeplinkListener is called.
     */
    public interface StringListener {
        /**
         * Receives the deferred deep link url.
         *
         * @param result the deferred deep link url
         */
        void onValue(String result);
    }

    public interface DeferredDeeplinkListener {
        /**
         * callback for delivering the deferred deeplink
         *
         * @param event the {@link DeferredDeeplinkEvent} object
         */
        void onDeferredDeeplink(DeferredDeeplinkEvent event);
    }

    /**
     * Receives the decoded and reparsed form of the deeplink, not the raw string.
     */
    public interface DeeplinkListener {
        /**
         * callback for delivering the deeplink
         *
         * @param result the decoded deeplink url
         */
        void onUrl(String result);
    }

    public interface DeeplinkEventListener {
        /**
         * callback for delivering the deeplink
         *
         * @param deeplinkEvent contains the deeplink url
         */
        void onDeeplink(DeeplinkEvent deeplinkEvent);
    }

    /**
     * callback for receiving the kakaoId request result
     */
    public interface KakaoIdCallback {
        /**
         * @param result the {@link ErrorResult} object
         */
        void onResult(ErrorResult result);
    }

    public interface EventDataListener {
        /**
         * Receives the data of an event.
         *
         * @param eventData the {@link EventData} object
         */
        void onEvent(EventData eventData);
    }

    /**
     * Open value class: fromValue matches names case-insensitively against the constants and
     * otherwise builds a new instance with the given name. Example: "sms" returns SMS, "Blog"
     * returns a new instance named "Blog", and null throws.
     */
    public static class SharePlatform {
        public static final SharePlatform FACEBOOK = new SharePlatform("Facebook");
        public static final SharePlatform KAKAO_TALK = new SharePlatform("KakaoTalk");
        public static final SharePlatform KAKAO_STORY = new SharePlatform("KakaoStory");
        public static final SharePlatform LINE = new SharePlatform("Line");
        public static final SharePlatform WHATSAPP = new SharePlatform("whatsApp");
        public static final SharePlatform QQ = new SharePlatform("QQ");
        public static final SharePlatform WECHAT = new SharePlatform("WeChat");
        public static final SharePlatform SMS = new SharePlatform("SMS");
        public static final SharePlatform EMAIL = new SharePlatform("Email");
        public static final SharePlatform COPY_URL = new SharePlatform("copyUrl");
        public static final SharePlatform OTHER = new SharePlatform("ETC");

        public String name;

        public SharePlatform(String platformName) {
            this.name = platformName;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the display name, so string concatenation shows the platform name.
         */
        public String toString() {
            return name;
        }

        public static SharePlatform fromValue(String platformName) {
            if (platformName.equalsIgnoreCase(SharePlatform.FACEBOOK.getName())) {
                return SharePlatform.FACEBOOK;
            } else if (platformName.equalsIgnoreCase(SharePlatform.KAKAO_TALK.getName())) {
                return SharePlatform.KAKAO_TALK;
            } else if (platformName.equalsIgnoreCase(SharePlatform.KAKAO_STORY.getName())) {
                return SharePlatform.KAKAO_STORY;
            } else if (platformName.equalsIgnoreCase(SharePlatform.LINE.getName())) {
                return SharePlatform.LINE;
            } else if (platformName.equalsIgnoreCase(SharePlatform.WHATSAPP.getName())) {
                return SharePlatform.WHATSAPP;
            } else if (platformName.equalsIgnoreCase(SharePlatform.QQ.getName())) {
                return SharePlatform.QQ;
            } else if (platformName.equalsIgnoreCase(SharePlatform.WECHAT.getName())) {
                return SharePlatform.WECHAT;
            } else if (platformName.equalsIgnoreCase(SharePlatform.SMS.getName())) {
                return SharePlatform.SMS;
            } else if (platformName.equalsIgnoreCase(SharePlatform.EMAIL.getName())) {
                return SharePlatform.EMAIL;
            } else if (platformName.equalsIgnoreCase(SharePlatform.COPY_URL.getName())) {
                return SharePlatform.COPY_URL;
            } else if (platformName.equalsIgnoreCase(SharePlatform.OTHER.getName())) {
                return SharePlatform.OTHER;
            } else {
                return new SharePlatform(platformName);
            }
        }
    }

    /**
     * Unlike SharePlatform, an unmatched name maps to OTHER instead of a new instance. Example:
     * "cash" returns OTHER, whose name is "ETC".
     */
    public static class PaymentMethod {
        public static final PaymentMethod CREDIT_CARD = new PaymentMethod("CreditCard");
        public static final PaymentMethod BANK_TRANSFER = new PaymentMethod("BankTransfer");
        public static final PaymentMethod MOBILE_PAYMENT = new PaymentMethod("MobilePayment");
        public static final PaymentMethod OTHER = new PaymentMethod("ETC");

        public String name;

        public PaymentMethod(String methodName) {
            this.name = methodName;
        }

        public String getName() {
            return name;
        }

        public String toString() {
            return name;
        }


        public static PaymentMethod fromValue(String methodName) {
            if (methodName.equalsIgnoreCase(PaymentMethod.CREDIT_CARD.getName())) {
                return PaymentMethod.CREDIT_CARD;

            } else if (methodName.equalsIgnoreCase(PaymentMethod.BANK_TRANSFER.getName())) {
                return PaymentMethod.BANK_TRANSFER;

            } else if (methodName.equalsIgnoreCase(PaymentMethod.MOBILE_PAYMENT.getName())) {
                return PaymentMethod.MOBILE_PAYMENT;
            } else {
                return PaymentMethod.OTHER;
            }
        }
    }

    /**
     * Pairs a country code with a currency code; toString and fromString both use the currency
     * code.
     */
    public static class CountryCurrency {
        public static final CountryCurrency KOREA = new CountryCurrency("KR", "KRW");
        public static final CountryCurrency USA = new CountryCurrency("US", "USD");
        public static final CountryCurrency JAPAN = new CountryCurrency("JP", "JPY");
        public static final CountryCurrency EUROPE = new CountryCurrency("EU", "EUR");
        public static final CountryCurrency UK = new CountryCurrency("UK", "GBP");
        public static final CountryCurrency CHINA = new CountryCurrency("CH", "CNY");
        public static final CountryCurrency TAIWAN = new CountryCurrency("TW", "TWD");
        public static final CountryCurrency HONG_KONG = new CountryCurrency("HK", "HKD");
        public static final CountryCurrency INDONESIA = new CountryCurrency("ID", "IDR");
        public static final CountryCurrency INDIA = new CountryCurrency("IN", "INR");
        public static final CountryCurrency RUSSIA = new CountryCurrency("RU", "RUB");
        public static final CountryCurrency THAILAND = new CountryCurrency("TH", "THB");
        public static final CountryCurrency VIETNAM = new CountryCurrency("VN", "VND");
        public static final CountryCurrency MALAYSIA = new CountryCurrency("MY", "MYR");


        public String countryCode;

        public String currencyCode;

        public CountryCurrency(String countryCode, String currencyCode) {
            this.countryCode = countryCode;
            this.currencyCode = currencyCode;
        }


        public String toString() {
            return this.currencyCode;
        }

        public static CountryCurrency fromString(String str) {
            // Matches against the currency code, not the country code. Example: "usd" returns USA,
            // but "US" matches nothing and yields a new instance.
            if (str.equalsIgnoreCase(CountryCurrency.KOREA.toString())) {
                return CountryCurrency.KOREA;
            } else if (str.equalsIgnoreCase(CountryCurrency.USA.toString())) {
                return CountryCurrency.USA;

            } else if (str.equalsIgnoreCase(CountryCurrency.JAPAN.toString())) {
                return CountryCurrency.JAPAN;

            } else if (str.equalsIgnoreCase(CountryCurrency.EUROPE.toString())) {
                return CountryCurrency.EUROPE;

            } else if (str.equalsIgnoreCase(CountryCurrency.UK.toString())) {
                return CountryCurrency.UK;

            } else if (str.equalsIgnoreCase(CountryCurrency.CHINA.toString())) {
                return CountryCurrency.CHINA;

            } else if (str.equalsIgnoreCase(CountryCurrency.TAIWAN.toString())) {
                return CountryCurrency.TAIWAN;

            } else if (str.equalsIgnoreCase(CountryCurrency.HONG_KONG.toString())) {
                return CountryCurrency.HONG_KONG;

            } else if (str.equalsIgnoreCase(CountryCurrency.INDONESIA.toString())) {
                return CountryCurrency.INDONESIA;

            } else if (str.equalsIgnoreCase(CountryCurrency.INDIA.toString())) {
                return CountryCurrency.INDIA;

            } else if (str.equalsIgnoreCase(CountryCurrency.RUSSIA.toString())) {
                return CountryCurrency.RUSSIA;

            } else if (str.equalsIgnoreCase(CountryCurrency.THAILAND.toString())) {
                return CountryCurrency.THAILAND;

            } else if (str.equalsIgnoreCase(CountryCurrency.VIETNAM.toString())) {
                return CountryCurrency.VIETNAM;

            } else if (str.equalsIgnoreCase(CountryCurrency.MALAYSIA.toString())) {
                return CountryCurrency.MALAYSIA;

            } else {
                // An unknown string is used as both country and currency code, so fromString("US")
                // gives countryCode "US" and currencyCode "US".
                return new CountryCurrency(str, str);
            }
        }
    }

    /**
     * Keeps at most five categories in insertion order; null or empty entries are skipped.
     */
    public static class CommerceCategories {

        public LinkedList<String> categories = new LinkedList<>();

        /**
         * Commerce Product categories add
         * Max 5 for categories
         *
         * @param category
         * @return CommerceCategories
         */
        public CommerceCategories addCategory(String category) {
            // The size check comes first, so once five are stored even empty entries produce the
            // log message.
            if (categories.size() < 5) {
                if (!CommonUtils.isNullOrEmpty(category)) {
                    this.categories.add(category);
                }
            } else {
                AbxLog.d("Skip adding more categories, MAX_COMMERCE_CATEGORY_NUMBER is 5", true);
            }

            return this;
        }
    }

    /**
     * Product model with chained setters; currency and categories stay null until set, and
     * attributes holds the limited JSON from setAttributes.
     */
    public static class CommerceProduct {
        public String productId;
        public String productName;
        public double price;
        public double salePrice;
        public int quantity;
        public CountryCurrency currency;
        public CommerceCategories commerceCategories;
        public JSONObject attributes;

        /**
         * Commerce Product Model.
         */
        public CommerceProduct() {
            this.productId = "";
            this.productName = "";
            this.price = 0.0;
            // Quantity defaults to 1, while prices and taxAmount default to 0.0; taxAmount is
            // declared further down with the setters.
            this.quantity = 1;
            this.salePrice = 0.0;
            this.taxAmount = 0.0;
            this.attributes = new JSONObject();
        }


        /**
         * Add attributes for product
         *
         * @param attrModel EventAttributes
         * @return CommerceProduct
         */
        public CommerceProduct setAttributes(EventAttributes attrModel) {
            // A null model leaves the current attributes untouched.
            if (attrModel == null) {
                return this;
            }
            // Replaces any earlier attributes rather than merging, and goes through toJson, so the
            // core's key limits apply once the core exists.
            attributes = attrModel.toJson("CommerceProductModel");
            return this;
        }

        public JSONObject getAttributes() {
            return attributes;
        }
        /*==============================================
         *                  Setter
         *==============================================*/

        public CommerceProduct setCategories(CommerceCategories categories) {
            commerceCategories = categories;
            return this;
        }

        public CommerceProduct setCurrency(CountryCurrency currency) {
            this.currency = currency;
            return this;
        }

        public CommerceProduct setQuantity(int quantity) {
            this.quantity = quantity;
            return this;
        }

        public CommerceProduct setSalePrice(double salePrice) {
            this.salePrice = salePrice;
            return this;
        }

        public CommerceProduct setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public CommerceProduct setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public CommerceProduct setPrice(double price) {
            this.price = price;
            return this;
        }

        public double taxAmount;
        /*==============================================
         *                  Getter
         *==============================================*/

        public CommerceCategories getCategories() {
            return commerceCategories;
        }

        public CountryCurrency getCurrency() {
            return this.currency;
        }

        public int getQuantity() {
            return this.quantity;
        }

        public double getSalePrice() {
            return this.salePrice;
        }

        public String getProductId() {
            return this.productId;
        }

        public String getProductName() {
            return this.productName;
        }

        public double getPrice() {
            return this.price;
        }
    }

    /**
     * callback for a {@link CommerceResult}
     */
    public interface CommerceCallback {
        /**
         * @param result the {@link CommerceResult} object
         */
        void onResult(CommerceResult result);
    }

    /**
     * callback for a {@link TrackingResult}
     */
    public interface TrackingCallback {
        /**
         * @param result the {@link TrackingResult} object
         */
        void onResult(TrackingResult result);
    }

    /**
     * callback for an {@link OptionResult}
     */
    public interface OptionCallback {
        /**
         * @param result the {@link OptionResult} object
         */
        void onResult(OptionResult result);
    }

    /**
     * callback for an {@link ErrorResultWithId}
     */
    public interface ResultCallback {
        /**
         * @param result the {@link ErrorResultWithId} object
         */
        void onResult(ErrorResultWithId result);
    }

    /**
     * callback for an {@link ErrorResultWithCode}
     */
    public interface ProductCallback {
        /**
         * @param result the {@link ErrorResultWithCode} object
         */
        void onResult(ErrorResultWithCode result);
    }

    /**
     * Only forwards its arguments to ContextBundleBase, giving that type a name nested in the
     * facade.
     */
    public static class ContextBundle extends ContextBundleBase {
        public ContextBundle(Context context, Bundle savedInstanceState) {
            super(context, savedInstanceState);
        }
    }

    /**
     * Empty subclass that exposes the base push properties type under the facade.
     */
    public static class ExtendedBridge extends BigPicturePushProperties {
    }

    /**
     * Empty subclass that exposes the base push properties type under the facade.
     */
    public static class LegacyBridge extends BigTextPushProperties {
    }

    /**
     * fromCode maps 1 to 9 onto the constants in declaration order; anything else returns OTHER.
     * Example: 0 or 10 returns OTHER, named "ETC".
     */
    public static class LoginProvider {
        public static final LoginProvider KAKAO = new LoginProvider("Kakao");
        public static final LoginProvider NAVER = new LoginProvider("Naver");
        public static final LoginProvider LINE = new LoginProvider("Line");
        public static final LoginProvider GOOGLE = new LoginProvider("Google");
        public static final LoginProvider FACEBOOK = new LoginProvider("Facebook");
        public static final LoginProvider TWITTER = new LoginProvider("Twitter");
        public static final LoginProvider WHATSAPP = new LoginProvider("whatsApp");
        public static final LoginProvider QQ = new LoginProvider("QQ");
        public static final LoginProvider WECHAT = new LoginProvider("WeChat");
        public static final LoginProvider OTHER = new LoginProvider("ETC");

        public String name;

        public LoginProvider(String loginProviderValue) {
            this.name = loginProviderValue;
        }

        public String toString() {
            return this.name;
        }

        public static LoginProvider fromCode(int code) {
            if (code == 1) {
                return KAKAO;
            } else if (code == 2) {
                return NAVER;
            } else if (code == 3) {
                return LINE;
            } else if (code == 4) {
                return GOOGLE;
            } else if (code == 5) {
                return FACEBOOK;
            } else if (code == 6) {
                return TWITTER;
            } else if (code == 7) {
                return WHATSAPP;
            } else if (code == 8) {
                return QQ;
            } else if (code == 9) {
                return WECHAT;
            } else {
                return OTHER;
            }
        }
    }

    /**
     * fromCode maps 1 to 10, 12 and 13; 11 and every other code return OTHER. Example:
     * fromCode(11) gives OTHER, while 12 gives SK_TID.
     */
    public static class IdentityProvider {
        public static final IdentityProvider KAKAO = new IdentityProvider("Kakao");
        public static final IdentityProvider NAVER = new IdentityProvider("Naver");
        public static final IdentityProvider LINE = new IdentityProvider("Line");
        public static final IdentityProvider GOOGLE = new IdentityProvider("Google");
        public static final IdentityProvider FACEBOOK = new IdentityProvider("Facebook");
        public static final IdentityProvider TWITTER = new IdentityProvider("Twitter");
        public static final IdentityProvider WHATSAPP = new IdentityProvider("whatsApp");
        public static final IdentityProvider QQ = new IdentityProvider("QQ");
        public static final IdentityProvider WECHAT = new IdentityProvider("WeChat");
        public static final IdentityProvider USER_ID = new IdentityProvider("UserId");
        public static final IdentityProvider OTHER = new IdentityProvider("ETC");
        public static final IdentityProvider SK_TID = new IdentityProvider("SkTid");
        public static final IdentityProvider APPLE_ID = new IdentityProvider("AppleId");

        public String name;

        public IdentityProvider(String identityProviderValue) {
            this.name = identityProviderValue;
        }

        public String toString() {
            return this.name;
        }

        public static IdentityProvider fromCode(int code) {
            if (code == 1) {
                return KAKAO;
            } else if (code == 2) {
                return NAVER;
            } else if (code == 3) {
                return LINE;
            } else if (code == 4) {
                return GOOGLE;
            } else if (code == 5) {
                return FACEBOOK;
            } else if (code == 6) {
                return TWITTER;
            } else if (code == 7) {
                return WHATSAPP;
            } else if (code == 8) {
                return QQ;
            } else if (code == 9) {
                return WECHAT;
            } else if (code == 10) {
                return USER_ID;
            } else if (code == 12) {
                return SK_TID;
            } else if (code == 13) {
                return APPLE_ID;
            } else {
                return OTHER;
            }
        }
    }

    /**
     * Called by InAppMessageClickObserver with the four values it reads from the click map.
     */
    public interface InAppMessageClickListener {
        /**
         * Returns InApp message meta data
         * @param actionId ID for this action
         * @param actionType type for this action
         * @param actionArg info(arguments or argument key) for this action
         * @param isClosed is this near close (action)
         */
        void onClick(String actionId, String actionType, String actionArg, boolean isClosed);
    }

    public enum Color {
        WHITE,
        BLACK,
        BLUE,
        YELLOW,
        RED,
        GREEN
    }

    /**
     * Only these three values pass the check in setEventUploadTimeInterval, which restarts the
     * upload timer with the chosen value.
     */
    public enum EventUploadTimeInterval {
        MIN(30000),
        NORMAL(60000),
        MAX(120000);

        public final int value;

        EventUploadTimeInterval(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Only these three values pass the check in setEventUploadCountInterval, which writes the
     * value straight into the upload settings.
     */
    public enum EventUploadCountInterval {
        MIN(10),
        NORMAL(30),
        MAX(60);

        public final int value;

        EventUploadCountInterval(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * setGender stores these integer codes, not the names, and uses UNKNOWN when it is given null.
     */
    public enum Gender {
        MALE(2),
        FEMALE(1),
        UNKNOWN(0);

        public final int value;

        Gender(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
