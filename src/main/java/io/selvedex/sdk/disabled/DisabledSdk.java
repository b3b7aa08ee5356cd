/*
 * Implements SdkApi for the state in which the SDK is disabled, so calls into the SDK still
 * complete without doing their normal work. Most methods only log a warning and, when a callback
 * or completion is supplied, report failure to it at once with a fixed message or error code.
 * restart and deleteUserData still send real network requests through the NetworkSession held in
 * sdkConfig. fetchInstallReferrer still reads the install referrer and flushes the event
 * dispatcher once it arrives. The fields are set once in the constructor and are read by those
 * three methods.
 */
package io.selvedex.sdk.disabled;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import model.CommerceResult;
import model.ErrorResult;
import model.ErrorResultWithCode;
import model.ErrorResultWithId;

import io.selvedex.sdk.api.ApiCall;
import io.selvedex.sdk.api.ApiCallExecutor;
import io.selvedex.sdk.core.AppComponents;
import io.selvedex.sdk.core.AppComponentsImpl;
import io.selvedex.sdk.core.InstallReferrerHelper;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.DataRequest;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ApiRequest;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.ResultCallback;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.domain.model.UserProperty;
import io.selvedex.sdk.endpoint.SdkConfig;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.network.DeleteResponseHandler;
import io.selvedex.sdk.network.NetworkSession;
import io.selvedex.sdk.network.RestartResponseHandler;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.request.ApiRequestBuilder;
import io.selvedex.sdk.utils.CommonUtils;

import app.selvedex.facade.SelveDexFacade;

import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class DisabledSdk implements SdkApi {

    /**
     * Error text passed to every Completion-based method. It says that a method of the disabled
     * ABX SDK was called.
     */
    private static final String DISABLED_MSG = "Disabled된 ABX SDK의 Method가 호출되었습니다.";

    /**
     * Read only by restart and deleteUserData, which cast it to NetworkSession; any other
     * SdkConfig type makes those two methods throw.
     */
    public final SdkConfig sdkConfig;
    /**
     * Read only by fetchInstallReferrer, which casts it to AppComponentsImpl to reach the Android
     * context and the event dispatcher.
     */
    public final AppComponents components;

    public DisabledSdk(String reason, AppComponents components, SdkConfig sdkConfig) {
        // The reason is only logged and is not stored, so nothing later can query why the SDK was
        // disabled.
        AbxLog.d("ABX SDK가 Disabled 되었습니다. 이유는 = " + reason, true);
        this.components = components;
        this.sdkConfig = sdkConfig;
    }

    @Override
    public void initialize(Context context, final String appKey, final String secretKey,final ResultCallback<String> callback) {
        AbxLog.w("initialize-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
        ((EventDispatcherImpl.Callbacks.InitCallback) callback).onResult(ResultCallback.Status.FAILURE, "Disabled된 ABX SDK의 Method가 호출되었습니다.");
    }

    @Override
    public void login(String user, Completion<Result<Response>> completion) {
        // Pattern shared by every Completion-based method here: a null completion is skipped,
        // otherwise it gets an Error built from DISABLED_MSG synchronously on the caller's thread,
        // before the warning is logged.
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(DISABLED_MSG));
        }

        AbxLog.w("login-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void logout(Completion<Result<Response>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(DISABLED_MSG));
        }

        AbxLog.w("logout-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void onResume(Activity activity) {
        // Lifecycle hooks only log, so callers may keep invoking them while disabled without side
        // effects.
        AbxLog.w("onResume-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void onPause() {
        AbxLog.w("onPause-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void logEvent(EventRecord event) {
        // The event is dropped; nothing is queued for sending once the SDK is enabled again.
        AbxLog.w("logEvent-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void deleteAllActionHistory(@Nullable String userId, @Nullable ActionHistoryIdType idOption, Completion<Result<Empty>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(DISABLED_MSG));
        }

        AbxLog.w("deleteAllActionHistory-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(DISABLED_MSG));
        }

        AbxLog.w("clearSyncedActionHistoryInLocalDB-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void clearAllActionHistoryInLocalDB() {
        // Unlike clearSyncedActionHistoryInLocalDB, this variant takes no completion, so the
        // warning is the only trace of the call.
        AbxLog.w("clearAllActionHistoryInLocalDB-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void deleteActionHistory(@Nullable String userId, String actionName, long actionTimeMills, Completion<Result<Empty>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(DISABLED_MSG));
        }

        AbxLog.w("deleteActionHistory-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getAllActionHistory(List<String> eventNames, Completion<Result<List<ActionHistory>>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(DISABLED_MSG));
        }

        AbxLog.w("getAllActionHistory-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getActionHistory(int offset, int limit, List<String> eventNames, Completion<Result<List<ActionHistory>>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(DISABLED_MSG));
        }

        AbxLog.w("getActionHistory-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void logSameEventWithPaging(String eventName, String namespace, List<JSONObject> pages) {
        AbxLog.w("logSameEventWithPaging-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void saveUserProperty(UserProperty userProperty) {
        AbxLog.w("saveUserProperty-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public Boolean saveUserPropertyWithoutEvent(UserProperty userProperty) {
        AbxLog.w("saveUserPropertyWithoutEvent-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
        // Returns null rather than true or false, so a caller that auto-unboxes the result into a
        // boolean gets a NullPointerException.
        return null;
    }

    @Override
    public void clearUserProperty() {
        AbxLog.w("clearUserProperty-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void requestGetAttributionData(String callPoint, final SelveDexFacade.CommerceCallback resultCallback, DataRegistry registry) {
        if (CommonUtils.notNull(resultCallback)) {
            // Failure is signalled with result -1 and the UNKNOWN_ERROR code value, not through
            // the Completion and Error path used elsewhere.
            resultCallback.onResult(new CommerceResult(-1, CommerceResult.Code.UNKNOWN_ERROR.getValue()));
        }

        AbxLog.w("requestGetAttributionData-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void setCiProperty(String key, String value, final SelveDexFacade.KakaoIdCallback callback, DataRegistry registry) {
        if (CommonUtils.notNull(callback)) {
            // The facade-callback methods each answer with their own result type but the same pair
            // of fixed values, -1 and -255; the registry argument is ignored.
            callback.onResult(new ErrorResult(-1, -255));
        }

        AbxLog.w("setCiProperty-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void setSubscriptionStatus(SubscriptionStatus status, final SelveDexFacade.ProductCallback callback, DataRegistry registry) {
        if (CommonUtils.notNull(callback)) {
            callback.onResult(new ErrorResultWithCode(-1, -255));
        }

        AbxLog.w("setSubscriptionStatus-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getSubscriptionStatus(final SelveDexFacade.ResultCallback callback, DataRegistry registry) {
        if (CommonUtils.notNull(callback)) {
            callback.onResult(new ErrorResultWithId(-1, -255));
        }

        AbxLog.w("getSubscriptionStatus-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void deeplink(Activity activity) {
        AbxLog.w("deeplink-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void fetchActionHistoryFromServer(@Nullable String userId,
                                             ActionHistoryIdType idType,
                                             List<String> eventNames,
                                             Completion<Result<List<ActionHistory>>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(DISABLED_MSG));
        }

        AbxLog.w("fetchActionHistoryFromServer-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void restart(String userId, final ResultCallback<String> callback) {
        // Although the SDK is disabled, this still issues the restart request, so this is one way
        // out of the disabled state.
        AbxLog.d("Restart SDK api called!", true);

        // This cast is outside the try, so if sdkConfig is not a NetworkSession the exception reaches
        // the caller instead of the callback.
        NetworkSession session = (NetworkSession) this.sdkConfig;
        try {
            // Building the request, resolving the network client and executing the call all sit
            // inside the try, so any failure in them goes to the callback.
            ApiRequest restartRequest = session.buildRestartRequest(userId);
            // components must be an AppComponentsImpl for networkClient() to be reached; a
            // different type throws here and lands in the catch below.
            ApiCall apiCall = ((AppComponentsImpl) session.components).networkClient().newCall(restartRequest);
            // RestartResponseHandler receives both the session and the caller's callback, so the
            // callback's success path depends on that handler.
            new ApiCallExecutor<>(new RestartResponseHandler(session, callback), null).execute(apiCall);
        } catch (Exception e) {
            AbxLog.e("Restart API Request Error: ", e, true);
            ((EventDispatcherImpl.Callbacks.RestartCallback) callback).onResult(ResultCallback.Status.FAILURE, e.toString());
        }
    }

    @Override
    public void deleteUserData(String userId, final ResultCallback<String> callback) {
        // Like restart, this sends a real request even while the SDK is disabled.
        AbxLog.d("Delete user data api called!", true);

        // This cast is outside the try, so if sdkConfig is not a NetworkSession the exception reaches
        // the caller instead of the callback.
        NetworkSession session = (NetworkSession) this.sdkConfig;

        try {
            // The request is built from the session's components with the DELETE method rather
            // than by a dedicated session helper as in restart.
            ApiRequest deleteRequest = new ApiRequestBuilder(session.components, userId, ApiRequest.Method.DELETE).build();
            ApiCall apiCall = ((AppComponentsImpl) session.components).networkClient().newCall(deleteRequest);
            // DeleteResponseHandler receives both the session and the caller's callback, so the
            // callback's success path depends on that handler.
            new ApiCallExecutor<>(new DeleteResponseHandler(session, callback), null).execute(apiCall);
        } catch (Exception e) {
            AbxLog.e("Delete API Request Error: ", e, true);
            ((EventDispatcherImpl.Callbacks.DeleteCallback) callback).onResult(ResultCallback.Status.FAILURE, e.toString());
        }
    }

    @Override
    public void deleteAllInAppMessageDBContents() {
        AbxLog.w("deleteAllInAppMessageDBContents-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(DISABLED_MSG));
        }

        AbxLog.w("getAllInAppMessage-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void fetchInAppMessage(boolean force, Completion<Result<Empty>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(DISABLED_MSG));
        }

        AbxLog.w("fetchInAppMessage-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void openInAppMessage(String campaignId, Completion<Result<Empty>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(DISABLED_MSG));
        }

        AbxLog.w("openInAppMessage-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void deeplinkWithIntent(Intent newIntent) {
        AbxLog.w("deeplinkWithIntent-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getUserId(Completion<Result<String>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(DISABLED_MSG));
        }

        AbxLog.w("getUserId-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void putDataRegistry(DataRequest request) {
        AbxLog.w("putDataRegistry-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void runOnIdleTime() {
        AbxLog.w("runOnIdleTime-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void insertPushData(String properties) {
        AbxLog.w("insertPushData-Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of(DISABLED_MSG));
        }
        AbxLog.w("flushAllEvents-Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void fetchInstallReferrer() {

        // Requires components to be an AppComponentsImpl so its context can be passed to the
        // helper.
        InstallReferrerHelper helper = new InstallReferrerHelper(((AppComponentsImpl) components).context, components);
        // When the referrer source is not available the method returns without registering
        // anything, so no flush happens.
        if (helper.isAvailable()) {
             // setEnabled(false) is called before the listener is added.
             helper.setEnabled(false);
            helper.addListener(new InstallReferrerHelper.Listener() {
                @Override
                public void onReferrerReceived(HashMap<String, Object> map, InstallReferrerHelper helper) {
                    AbxLog.d("getInstallReferrer success: " + map.toString(), true);
                    // The helper is released before flushing, so it is freed even if the flush
                    // below throws.
                    helper.release();
                    ((EventDispatcherImpl) ((AppComponentsImpl) DisabledSdk.this.components).eventDispatcher).flush();
                }
            });
        }
    }
}
