/*
 * Holds the SDK's user key lists and server URL templates as static fields. Each %s placeholder in
 * a template takes one String.format argument, and several URLs are built by joining a base URL
 * with a path.
 */
package io.selvedex.sdk.endpoint;

import java.util.Arrays;
import java.util.List;

public class ApiEndpoints {

    /**
     * Arrays.asList gives fixed-size lists: set works, but add or remove throws
     * UnsupportedOperationException, and final only fixes the reference, not the contents.
     */
    public static final List<String> userProfileKeys = Arrays.asList("age", "gender", "user_id");

    public static final List<String> prefixedUserKeys = Arrays.asList(
            "abx:age", "abx:gender", "abx:user_id", "c:age", "c:gender", "c:user_id");

    public static final List<String> kakaoIdKeys = Arrays.asList("kakao_id");

    public static String configUrl = "https://static.analytics.example/prod/sdk.config/%s/config.json";

    // in-App
    public static String inAppCampaignUrl = "https://iam-api.gf.analytics.example/api/v6/inappmessage/campaigns/get";

    // event
    public static String eventBaseUrl = "https://ap2.event.tracking.example";

    /**
     * Derived URLs are concatenated once, in textual order, when the class initializes. Assigning
     * eventBaseUrl later therefore leaves deferredDeeplinkUrl, bulkEventUrl, driveWorksUrl,
     * attributionUrl and idsUrl unchanged.
     */
    public static String deferredDeeplinkUrl = eventBaseUrl + "/api/v6/deferred-deeplink2/%s";

    public static String bulkEventUrl = eventBaseUrl + "/api/v6/event/bulk/%s";

    public static String driveWorksUrl = eventBaseUrl + "/api/v6/drworks/%s";

    // gdpr
    public static String gdprBaseUrl = "https://gdpr.analytics.example";

    public static String gdprRequestUrl = gdprBaseUrl + "/api/opengdpr_requests";

    // webApi
    public static String webApiBaseUrl = "https://web-api.ap2.gf.tracking.example";

    public static String actionHistoryListUrl = webApiBaseUrl + "/api/v6/ActionHistory/List";

    /**
     * Takes two %s arguments, filled in order: String.format(actionHistoryDeviceUrl, a, b) puts a
     * after actionhistory/ and b after device/.
     */
    public static String actionHistoryDeviceUrl = webApiBaseUrl + "/api/v6/actionhistory/%s/device/%s";

    public static String actionHistoryUserUrl = webApiBaseUrl + "/api/v6/actionhistory/%s/user/%s";

    // attribution
    public static String attributionUrl = eventBaseUrl + "/api/v1/attribution/%s";

    // Profile
    public static String profileUrl = "https://ap2.sdk-qa.tracking.example/api/v1/users/profile";

    public static String profileUpdateUrl = "https://ap2.sdk-qa.tracking.example/api/v1/users/profile/update";

    // CI
    public static String ciUpdateUrl = "https://ap2.sdk-qa.tracking.example/api/v1/users/ci/update";

    public static String idsPath = "/api/v1/dfn/ids";

    /**
     * Joins eventBaseUrl with idsPath at class initialization, so later changes to either field do
     * not update it.
     */
    public static String idsUrl = eventBaseUrl + idsPath;
}
