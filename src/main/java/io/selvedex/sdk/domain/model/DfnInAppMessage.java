/*
 * Wraps a campaign's JSON and exposes each field through a getter that reads the stored object on
 * every call. Getters return null for absent or JSON-null keys instead of throwing. Button getters
 * fall back to an empty object for indexes out of range, so renderers can call them without
 * checks. downloadImages fetches both images over HTTP synchronously on the calling thread, and
 * the image getters and downloaded flags report nothing until it has run.
 */
package io.selvedex.sdk.domain.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.selvedex.sdk.component.AbxLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One in-app message campaign as the campaigns endpoint sends it, with its downloaded images.
 * <pre>
 * {"campaign_id", "type": modal|full_screen|sticky_banner, "layout",
 *  "portrait_image_url", "landscape_image_url",
 *  "image_click_action": {"id", "type", "arg"},
 *  "buttons": [{"text", "text_color", "border_color", "bg_color", "action": {"id", "type", "arg"}}],
 *  "overlay_color", "close_button_color", "close_button_bg_color",
 *  "title_text", "title_text_color", "body_text", "body_text_color", "text_align", "bg_color",
 *  "sticky_banner_align", "scrollable_image_align", "growth_event_param": {...}}
 * </pre>
 */
public class DfnInAppMessage {

    /** Extra event properties of the campaign, sent with its impression and click events. */
    public static class GrowthEventParam {
        /**
         * May be null when the campaign has no growth_event_param object, since optJSONObject
         * returns null for a missing key.
         */
        private final JSONObject json;

        public GrowthEventParam(JSONObject json) {
            this.json = json;
        }

        public JSONObject getJson() {
            return json;
        }
    }

    public final GrowthEventParam growthEventParam;
    private final JSONObject data;
    /**
     * Null when the campaign has no image_click_action; the static text helper then makes every
     * action getter return null.
     */
    private final JSONObject imageClickAction;
    /**
     * Never null: a missing buttons array is replaced by an empty one, so getNumberOfButtons
     * returns 0.
     */
    private final JSONArray buttons;
    private Bitmap portraitImage;
    private Bitmap landscapeImage;

    public DfnInAppMessage(JSONObject data) {
        this.data = data;
        this.growthEventParam = new GrowthEventParam(data.optJSONObject("growth_event_param"));
        this.imageClickAction = data.optJSONObject("image_click_action");
        JSONArray list = data.optJSONArray("buttons");
        this.buttons = list == null ? new JSONArray() : list;
    }

    private String text(String key) {
        return text(data, key);
    }

    /**
     * An index out of range or a non-object entry yields an empty object, so every button getter
     * returns null rather than throwing; e.g. index 5 of a two-button array gives null text.
     */
    private JSONObject button(int index) {
        JSONObject button = buttons.optJSONObject(index);
        return button == null ? new JSONObject() : button;
    }

    /**
     * Null for a null object, a missing key or an explicit JSON null, which isNull catches before
     * optString sees it; a non-string value is converted to text, e.g. the number 3 gives "3".
     */
    private static String text(JSONObject object, String key) {
        return object == null || object.isNull(key) ? null : object.optString(key, null);
    }

    public String getCampaignId() { return text("campaign_id"); }
    public String getType() { return text("type"); }
    public String getLayout() { return text("layout"); }

    /** Downloads the portrait and landscape images; one that cannot be read stays null. */
    public void downloadImages() {
        // The downloads run one after the other, and a failed portrait download does not stop the
        // landscape one because download returns null instead of throwing; a second call replaces
        // both bitmaps.
        portraitImage = download(getPortraitImageURL());
        landscapeImage = download(getLandscapeImageURL());
    }

    private static Bitmap download(String url) {
        // A missing or empty URL gives null without opening a connection.
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second connect and read timeouts bound how long a stalled server can hold the
            // calling thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // getInputStream throws IOException for an HTTP error status, which lands in the catch
            // below and yields null.
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode as an image, so a non-image
                // response also leaves the field null.
                return BitmapFactory.decodeStream(in);
            } finally {
                // Runs after try-with-resources has closed the stream, on success and on failure
                // alike.
                connection.disconnect();
            }
        } catch (IOException e) {
            AbxLog.w(e, true);
            return null;
        }
    }

    public Bitmap getPortraitImage() { return portraitImage; }
    public Bitmap getLandScapeImage() { return landscapeImage; }
    public String getPortraitImageURL() { return text("portrait_image_url"); }
    public String getLandscapeImageURL() { return text("landscape_image_url"); }
    /**
     * False both before downloadImages has run and after a failed download, since only a decoded
     * bitmap makes them true.
     */
    public boolean getsIsPortraitImageDownloaded() { return portraitImage != null; }
    public boolean getsIsLandscapeImageDownloaded() { return landscapeImage != null; }

    /**
     * Each returns null when the campaign has no image_click_action.
     */
    public String getImageClickActionId() { return text(imageClickAction, "id"); }
    public String getImageClickActionType() { return text(imageClickAction, "type"); }
    public String getImageClickActionArg() { return text(imageClickAction, "arg"); }

    public int getNumberOfButtons() { return buttons.length(); }
    public String getButtonText(int index) { return text(button(index), "text"); }
    public String getButtonTextColor(int index) { return text(button(index), "text_color"); }
    public String getButtonBoarderColor(int index) { return text(button(index), "border_color"); }
    public String getButtonBackgroundColor(int index) { return text(button(index), "bg_color"); }
    /**
     * A button without an action object gives null from optJSONObject, which the text helper turns
     * into a null result.
     */
    public String getButtonActionID(int index) { return text(button(index).optJSONObject("action"), "id"); }
    public String getButtonActionType(int index) { return text(button(index).optJSONObject("action"), "type"); }
    public String getButtonActionArgument(int index) { return text(button(index).optJSONObject("action"), "arg"); }

    /**
     * Colours and alignments are returned as the raw strings the server sent; nothing is parsed
     * here.
     */
    public String getOverlayColor() { return text("overlay_color"); }
    public String getDefaultCloseButtonColor() { return text("close_button_color"); }
    public String getDefaultCloseButtonBgColor() { return text("close_button_bg_color"); }
    public String getTitleText() { return text("title_text"); }
    public String getTitleTextColor() { return text("title_text_color"); }
    public String getBodyText() { return text("body_text"); }
    public String getBodyTextColor() { return text("body_text_color"); }
    public String getTextAlign() { return text("text_align"); }
    public String getBgColor() { return text("bg_color"); }
    public String getStickyBannerAlign() { return text("sticky_banner_align"); }
    public String getScrollableImageOptionAlign() { return text("scrollable_image_align"); }
}
