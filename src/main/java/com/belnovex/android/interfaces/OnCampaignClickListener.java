/*
 * Callbacks for the in-app popup: three user choices that carry campaign data, and onFailed with a
 * code and message.
 */
package com.belnovex.android.interfaces;

import org.json.JSONObject;

/**
 * <pre>
 * 설명		: 인앱 푸시(캠페인) 이벤트 리스너
 * </pre>
 */
public interface OnCampaignClickListener {

    void onClick(JSONObject data);

    void onClose(JSONObject data);

    void onFailed(String code, String message);

    void onNotToday(JSONObject data);
}
