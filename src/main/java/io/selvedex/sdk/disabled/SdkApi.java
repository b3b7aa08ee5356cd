/*
 * Declares the full set of SDK entry points that DisabledSdk must implement, so the disabled
 * implementation can stand wherever the SDK is called. Results come back in three styles:
 * Completion of Result for newer calls, ResultCallback<String> for initialize, restart and
 * deleteUserData, and SelveDexFacade callbacks for calls that also take a DataRegistry.
 */
package io.selvedex.sdk.disabled;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.data.DataRequest;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.ResultCallback;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.domain.model.UserProperty;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.repository.DataRegistry;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

import app.selvedex.facade.SelveDexFacade;

/**
 * Disabled 된 경우 이 Interface를 구현한 DisabledSdk가 실행된다.
 * ABX SDK의 Function들이 정의되어 있다.
 */
public interface SdkApi {

    /**
     * DisabledSdk casts the callback to InitCallback, so implementations may rely on the concrete
     * callback type and not only on this interface type.
     */
    void initialize(Context context, String appKey, String secretKey, ResultCallback<String> callback);
    void login(String user, Completion<Result<Response>> completion);
    void logout(Completion<Result<Response>> completion);
    void onResume(Activity activity);
    void onPause();
    void logEvent(EventRecord event);
    void getAllActionHistory(List<String> eventNames, Completion<Result<List<ActionHistory>>> completion);
    void getActionHistory(int offset, int limit, List<String> eventNames, Completion<Result<List<ActionHistory>>> completion);
    void deleteActionHistory(@Nullable String userId, String actionName, long actionTimeMills, Completion<Result<Empty>> completion);
    void deleteAllActionHistory(@Nullable String userId, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion);
    void clearAllActionHistoryInLocalDB();
    void saveUserProperty(UserProperty userProperty);
    /**
     * The boxed Boolean allows null; DisabledSdk returns null, so callers should check for it
     * before unboxing.
     */
    Boolean saveUserPropertyWithoutEvent(UserProperty userProperty);
    void clearUserProperty();
    void logSameEventWithPaging(String eventName, String namespace, List<JSONObject> pages);
    /**
     * The four methods taking a DataRegistry answer through facade-specific callback types instead
     * of Completion.
     */
    void requestGetAttributionData(String callPoint, SelveDexFacade.CommerceCallback resultCallback, DataRegistry registry);
    void setCiProperty(String key, String value, SelveDexFacade.KakaoIdCallback callback, DataRegistry registry);
    void setSubscriptionStatus(SubscriptionStatus status, SelveDexFacade.ProductCallback callback, DataRegistry registry);
    void getSubscriptionStatus(SelveDexFacade.ResultCallback callback, DataRegistry registry);
    void deeplink(Activity activity);
    /**
     * In DisabledSdk, restart and deleteUserData are the two methods here that still perform
     * network calls while disabled.
     */
    void restart(String userId, final ResultCallback<String> callback);
    void deleteUserData(String userId, final ResultCallback<String> callback);
    void openInAppMessage(String campaignId, Completion<Result<Empty>> completion);
    void fetchInAppMessage(boolean force, Completion<Result<Empty>> completion);
    void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion);
    void deleteAllInAppMessageDBContents();
    void deeplinkWithIntent(Intent newIntent);
    void getUserId(Completion<Result<String>> completion);
    void putDataRegistry(DataRequest request);
    void runOnIdleTime();
    void insertPushData(String properties);
    void flushAllEvents(Completion<Result<Empty>> completion);
    /**
     * Takes no callback; in DisabledSdk its only visible effect is flushing the event dispatcher
     * after a referrer is received.
     */
    void fetchInstallReferrer();
    void fetchActionHistoryFromServer(@Nullable String userId, ActionHistoryIdType idType, List<String> eventNames,
                                      Completion<Result<List<ActionHistory>>> completion);
    void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion);
}
