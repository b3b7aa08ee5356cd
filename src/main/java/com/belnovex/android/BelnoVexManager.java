/*
 * Client for a push server. One shared instance builds a JSON request body for each call from the
 * stored credentials, a persistent device id and the call's own fields, then passes it to
 * NetworkUtility.request, whose listener answers on the main thread. Calls that change device
 * state wrap the caller's listener, so the accepted value is copied into FPPreferences before the
 * caller hears of success. getInstance must run before any instance method, because it sets the
 * context and writes the key and secret that every body reads. showInAppPush also filters the
 * fetched campaigns on the device and shows a popup on the last remembered activity.
 */
package com.belnovex.android;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.belnovex.android.NetworkUtility.NetworkBitmapListener;
import com.belnovex.android.NetworkUtility.ObjectListener;
import com.belnovex.android.dataset.Campaign;
import com.belnovex.android.dataset.CampaignMessage;
import com.belnovex.android.interfaces.OnCampaignClickListener;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * <pre>
 * 설명		: 푸시 SDK 진입점. 서버 요청은 백그라운드 스레드에서 처리되고, 리스너는 메인 스레드에서 한 번 호출된다.
 * </pre>
 */
public class BelnoVexManager {

    /**
     * Names under which values are kept in FPPreferences. getInstance writes the key and secret,
     * deviceId writes the device id, and the storing wrapper writes the rest.
     */
    public static final String KEY_APP_KEY = "fp_app_key";
    public static final String KEY_APP_SECRET = "fp_app_secret";
    public static final String KEY_TOKEN = "fp_token";
    public static final String KEY_DEVICE_ID = "fp_device_id";
    public static final String KEY_IDENTITY = "fp_identity";
    public static final String KEY_ALIVE = "fp_alive";
    public static final String KEY_PUSH_ENABLE = "fp_push_enable";
    public static final String KEY_AD_ENABLE = "fp_ad_enable";

    /**
     * Failure codes that showInAppPush passes to OnCampaignClickListener.onFailed. They are
     * distinct from NetworkUtility's -1 network error.
     */
    public static final String CODE_NO_ACTIVITY = "-2";
    public static final String CODE_NO_CAMPAIGN = "-3";
    public static final String CODE_PARSE_ERROR = "-4";

    /**
     * Fragment tag the in-app popup is shown under.
     */
    public static final String POPUP_TAG = "FPPushStylePopup";
    /** Date format of the campaigns' start and end dates. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Created eagerly, so every getInstance call returns and reconfigures this same object.
     */
    private static final BelnoVexManager instance = new BelnoVexManager();

    /**
     * Held only in memory until getInstance copies them into the store; requests read the stored
     * copies.
     */
    private static String appKey, appSecret;

    /** The context of the latest getInstance call, which showInAppPush shows its popup on. */
    private static WeakReference<Context> currentContext = new WeakReference<>(null);

    /**
     * Application context from the latest getInstance, so the shared instance never holds an
     * activity. It is null until getInstance runs.
     */
    private Context context;

    public static void setAppKey(String appKey) {
        BelnoVexManager.appKey = appKey;
    }

    public static void setAppSecret(String appSecret) {
        BelnoVexManager.appSecret = appSecret;
    }

    public static BelnoVexManager getInstance(Context context) {
        // Kept weakly because this may be an activity: the manager must not keep it alive, and
        // showInAppPush checks whether it still exists.
        currentContext = new WeakReference<>(context);
        instance.context = context.getApplicationContext();
        FPPreferences prefs = FPPreferences.getInstance(instance.context);
        // Written on every call with whatever the static fields hold at that moment, so setAppKey
        // and setAppSecret must come before getInstance for body to send them.
        prefs.putValue(KEY_APP_KEY, appKey);
        prefs.putValue(KEY_APP_SECRET, appSecret);
        return instance;
    }

    /**
     * The token this device was registered with, or null before setDevice succeeded.
     */
    public static String getToken(Context context) {
        return FPPreferences.getInstance(context).getString(KEY_TOKEN, null);
    }

    private FPPreferences prefs() {
        return FPPreferences.getInstance(context);
    }

    private String deviceId() {
        // Generated only on the first call and persisted, so later requests send the same
        // device_id.
        String deviceId = prefs().getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs().putValue(KEY_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    private String appVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The fields every request carries (the keys getInstance stored, the device id), plus the given
     * name/value pairs.
     */
    private JSONObject body(Object... fields) {
        JSONObject body = new JSONObject();
        try {
            // A key or secret missing from the store is likewise left out of the body rather than
            // sent as null.
            body.put("appkey", prefs().getString(KEY_APP_KEY, null));
            body.put("appsecret", prefs().getString(KEY_APP_SECRET, null));
            body.put("device_id", deviceId());
            // Arguments are read in name, value pairs. With three arguments only the first pair is
            // added and the odd last one is ignored. A name that is not a String throws
            // ClassCastException, which this catch does not handle.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                body.put((String) fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            FPLogger.i("BelnoVexManager", e.toString());
        }
        return body;
    }

    /**
     * Mirrors a value the server accepted into the store (null removes it), then answers.
     */
    private ObjectListener storing(final String key, final Object value, final ObjectListener listener) {
        return new ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject data) {
                // Runs only on success, so a rejected or failed request leaves the stored value as
                // it was.
                if (value == null) {
                    prefs().remove(key);
                } else {
                    prefs().putValue(key, value);
                }
                listener.onComplete(code, message, data);
            }

            @Override
            public void onError(String code, String message) {
                listener.onError(code, message);
            }
        };
    }

    public void setDevice(final ObjectListener listener) {
        String token = FirebaseMessaging.getInstance(context).getToken();
        JSONObject body = body("token", token, "os", "android", "os_ver", Build.VERSION.RELEASE,
                "app_ver", appVersion(), "model", Build.MODEL);
        // Once the server confirms, the token that was sent becomes KEY_TOKEN, which is what
        // getToken reads.
        NetworkUtility.request("device/register", body, storing(KEY_TOKEN, token, listener));
    }

    /**
     * Reports the push whose message id the extras hold (push_NotiNo, or NotiNo as MainActivity
     * re-keys it) as opened.
     */
    public void checkPush(Bundle bundle, ObjectListener listener) {
        String msgId = bundle.getString("push_NotiNo");
        // Falls back to the second key. When neither key is present, msgId is null and body leaves
        // msg_id out entirely.
        if (msgId == null) {
            msgId = bundle.getString("NotiNo");
        }
        NetworkUtility.request("push/open", body("msg_id", msgId), listener);
    }

    public void setTag(String tag, ObjectListener listener) {
        NetworkUtility.request("tag/add", body("tag", tag), listener);
    }

    public void removeTag(String tag, ObjectListener listener) {
        NetworkUtility.request("tag/remove", body("tag", tag), listener);
    }

    public void removeAllTag(ObjectListener listener) {
        NetworkUtility.request("tag/remove_all", body(), listener);
    }

    public void getDeviceTag(ObjectListener listener) {
        NetworkUtility.request("tag/device", body(), listener);
    }

    public void getAllTag(ObjectListener listener) {
        NetworkUtility.request("tag/app", body(), listener);
    }

    public void setIdentity(String identity, ObjectListener listener) {
        // The identity is stored locally only after the server accepts it. removeIdentity below
        // stores null, which deletes the entry.
        NetworkUtility.request("identity/set", body("identity", identity), storing(KEY_IDENTITY, identity, listener));
    }

    public void removeIdentity(ObjectListener listener) {
        NetworkUtility.request("identity/remove", body(), storing(KEY_IDENTITY, null, listener));
    }

    /**
     * Binds the identity to this device only; the server unbinds it from the app's other devices
     * and, when isReceiveMessage is set, queues the message to them.
     */
    public void setUniqueIdentity(String identity, boolean isReceiveMessage, String message, ObjectListener listener) {
        NetworkUtility.request("identity/unique", body("identity", identity, "is_receive_message", isReceiveMessage, "message", message),
                storing(KEY_IDENTITY, identity, listener));
    }

    public void setPushAlive(boolean alive, ObjectListener listener) {
        // The boolean is autoboxed, so the store receives a Boolean for these three settings.
        NetworkUtility.request("device/alive", body("alive", alive), storing(KEY_ALIVE, alive, listener));
    }

    public void setPushEnable(boolean enable, ObjectListener listener) {
        NetworkUtility.request("device/push_enable", body("enable", enable), storing(KEY_PUSH_ENABLE, enable, listener));
    }

    public void setAdvertisePushEnable(boolean enable, ObjectListener listener) {
        NetworkUtility.request("device/ad_enable", body("ad_enable", enable), storing(KEY_AD_ENABLE, enable, listener));
    }

    public void getAppReport(ObjectListener listener) {
        NetworkUtility.request("report/app", body(), listener);
    }

    public void getDeviceInfo(ObjectListener listener) {
        NetworkUtility.request("device/info", body(), listener);
    }

    public void getPushList(ObjectListener listener) {
        NetworkUtility.request("push/list", body(), listener);
    }

    public void getPushListPage(int page, int listcnt, ObjectListener listener) {
        NetworkUtility.request("push/list_page", body("page", page, "listcnt", listcnt), listener);
    }

    public void getPushContent(String tag, String mode, ObjectListener listener) {
        NetworkUtility.request("push/content", body("tag", tag, "mode", mode), listener);
    }

    public void setReadMsg(String campaignIdx, String messageIdx, ObjectListener listener) {
        // Both ids are sent under the same names the campaign JSON uses, Campaign.IDX and
        // CampaignMessage.IDX.
        NetworkUtility.request("msg/read", body(Campaign.IDX, campaignIdx, CampaignMessage.IDX, messageIdx), listener);
    }

    public void checkMsg(String campaignIdx, String messageIdx, ObjectListener listener) {
        NetworkUtility.request("msg/check", body(Campaign.IDX, campaignIdx, CampaignMessage.IDX, messageIdx), listener);
    }

    public void getAttachedImageURL(String url, NetworkBitmapListener listener) {
        NetworkUtility.getBitmap(url, listener);
    }

    /**
     * Fetches the server's campaigns and shows the first active push-style message in
     * FPPushStylePopup on the activity of the latest getInstance call. No activity, no active
     * campaign or a failed request ends in listener.onFailed.
     */
    public void showInAppPush(final OnCampaignClickListener listener) {
        // Captured now, so a getInstance call with another context while the request is in flight
        // does not move the popup.
        final WeakReference<Context> activityRef = currentContext;
        NetworkUtility.request("campaigns", body(), new ObjectListener() {
            @Override
            public void onComplete(String code, String message, JSONObject data) {
                Bundle arguments;
                try {
                    // Filtering uses the device clock at the moment the answer arrives, not when
                    // the request was sent.
                    arguments = pickPushStyleMessage(data, new Date());
                } catch (JSONException | ParseException e) {
                    listener.onFailed(CODE_PARSE_ERROR, e.toString());
                    return;
                }
                // Checked before the activity, so a lack of campaigns is reported even when no
                // activity exists.
                if (arguments == null) {
                    listener.onFailed(CODE_NO_CAMPAIGN, "no active campaign");
                    return;
                }
                Context current = activityRef.get();
                // An application context or a plain Activity cannot host the popup, so it counts
                // as no activity.
                FragmentActivity activity = current instanceof FragmentActivity ? (FragmentActivity) current : null;
                // Committing a fragment after the activity has saved its state throws. A
                // finishing, destroyed or stopped activity is therefore reported through onFailed
                // instead.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()
                        || activity.getSupportFragmentManager().isStateSaved()) {
                    listener.onFailed(CODE_NO_ACTIVITY, "no activity to show the popup on");
                    return;
                }
                FPPushStylePopup popup = new FPPushStylePopup();
                popup.setArguments(arguments);
                // The popup gets the caller's listener, so later clicks, closes and not-today
                // choices go straight to it.
                popup.setCampaignListener(listener);
                popup.show(activity.getSupportFragmentManager(), POPUP_TAG);
            }

            @Override
            public void onError(String code, String message) {
                // Server and network failures reuse onFailed with NetworkUtility's code, for
                // example -1 when no JSON arrived.
                listener.onFailed(code, message);
            }
        });
    }

    /**
     * The popup arguments (strings only) of the first push-style message of a campaign active at
     * now, or null when there is none.
     */
    private static Bundle pickPushStyleMessage(JSONObject data, Date now) throws JSONException, ParseException {
        // Created per call because SimpleDateFormat keeps mutable parse state. Locale.US keeps
        // parsing independent of the device language, while the device time zone is used.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        JSONArray campaigns = data.getJSONArray(Campaign.CAMPAIGNS);
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.getJSONObject(i);
            // Bounds are inclusive: a now equal to the start or end date passes. A missing or
            // unparsable date throws and ends the whole search with a parse error, even if a later
            // campaign is valid.
            if (now.before(format.parse(campaign.getString(Campaign.START_DATE)))
                    || now.after(format.parse(campaign.getString(Campaign.END_DATE)))) {
                continue;
            }
            JSONArray msgs = campaign.getJSONArray(CampaignMessage.MESSAGES);
            for (int j = 0; j < msgs.length(); j++) {
                JSONObject msg = msgs.getJSONObject(j);
                // optString makes a missing mode read as empty, so such messages are skipped
                // rather than failing the search.
                if (!CampaignMessage.PS_MODE.equals(msg.optString(CampaignMessage.MODE))) {
                    continue;
                }
                Bundle b = new Bundle();
                // getString throws when the campaign or message has no idx, which again fails the
                // whole call.
                b.putString(Campaign.IDX, campaign.getString(Campaign.IDX));
                b.putString(CampaignMessage.IDX, msg.getString(CampaignMessage.IDX));
                for (String key : new String[]{CampaignMessage.MODE, CampaignMessage.TITLE, CampaignMessage.MESSAGE,
                        CampaignMessage.IMAGE_LINK, CampaignMessage.LINK, CampaignMessage.FONT_COLOR, CampaignMessage.BG_COLOR}) {
                    // Absent optional fields become empty strings, so every key in this list is
                    // present in the arguments.
                    b.putString(key, msg.optString(key));
                }
                return b;
            }
        }
        // Reached when the list is empty or no active campaign has a push-style message. Campaigns
        // are tried in array order, and the first match wins.
        return null;
    }
}
