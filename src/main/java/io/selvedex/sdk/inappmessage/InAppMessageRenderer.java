/*
 * Builds a full-screen in-app message inside an activity and records its impression and click
 * events. show() stores the message, inflates one of three layouts by its layout string and hands
 * off to showMessage() on the UI thread. showMessage() creates a presenter, fills the image,
 * buttons, text and close button, gives the view to the presenter, binds its listener and tracks
 * the impression. Any exception inside showMessage() closes the message through the
 * InAppMessageManager singleton with CloseReason.ERROR. The controller field keeps the latest
 * presenter, and onClose() forwards to its listener.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.disabled.EventDispatcherImpl;
import io.selvedex.sdk.disabled.SdkMarker;
import io.selvedex.sdk.domain.model.CloseReason;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.event.EventRecord;
import io.selvedex.sdk.ui.inappmessage.InAppMessageContext;
import io.selvedex.sdk.ui.inappmessage.InAppMessageView;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class InAppMessageRenderer extends InAppMessageBase {

    /**
     * Set by each showMessage() call, replacing any earlier presenter; it stays null until then,
     * so onClose() does nothing before the first message is shown.
     */
    public InAppMessagePresenter controller;

    public InAppMessageRenderer(InAppMessageContext context, SdkMarker sdkMarker) {
        super(context, sdkMarker);
    }

    /**
     * Track click action for image click
     *
     * @param message inApp Message instance
     */
    private void trackImageClick(DfnInAppMessage message) {
        // Starts as an empty map so a failed JSON conversion still leaves a map for the fields
        // added below; only a successful conversion replaces it.
        Map<String, Object> properties = new HashMap<>();

        try {
            properties = CommonUtils.getMapFromJSONObject(message.growthEventParam.getJson());
        } catch (Exception e) {
            AbxLog.w(e, true);
        }

        // A campaign id already present in the growth-event parameters is kept; the message's own
        // id only fills the gap.
        if (!properties.containsKey("abx:gf:campaign_id")) {
            properties.put("abx:gf:campaign_id", message.getCampaignId());
        }

        // Action id and event type are always overwritten. The map is then converted with the
        // PREFIX rule and dispatched as a new in_app_message_action event with zero start and end
        // times; sdkMarker must be an EventDispatcherImpl or the cast throws.
        properties.put("abx:gf:action_id", message.getImageClickActionId());
        properties.put("abx:gf:event_type", "click");

        ((EventDispatcherImpl) sdkMarker).addEvent(new EventRecord(
                "abx",
                "in_app_message_action",
                CommonUtils.parseValueWithDataType(properties, CommonUtils.FixType.PREFIX),
                0L,
                0L));

        if ("close".equals(message.getImageClickActionType()) ||
                "weblink_and_close".equals(message.getImageClickActionType()) ||
                "deeplink_and_close".equals(message.getImageClickActionType()) ||
                "dont_show_me_today_and_close".equals(message.getImageClickActionType())) {
            // no extra handling for close actions
        }
    }

    /**
     * Track click action for button click
     *
     * @param message      inApp Message instance
     * @param buttonNumber Defines which button is clicked. Its value will be:
     *                     0 for single or left,
     *                     1 for right
     */
    private void trackButtonClick(DfnInAppMessage message, int buttonNumber) {
        // Builds the properties the same way as trackImageClick, except the action id comes from
        // the clicked button: index 0 for a single or left button, 1 for the right one.
        Map<String, Object> properties = new HashMap<>();
        try {
            properties = CommonUtils.getMapFromJSONObject(message.growthEventParam.getJson());
        } catch (Exception e) {
            AbxLog.w(e, true);
        }

        if (!properties.containsKey("abx:gf:campaign_id")) {
            properties.put("abx:gf:campaign_id", message.getCampaignId());
        }
        properties.put("abx:gf:event_type", "click");
        properties.put("abx:gf:action_id", message.getButtonActionID(buttonNumber));

        ((EventDispatcherImpl) sdkMarker).addEvent(new EventRecord(
                "abx",
                "in_app_message_action",
                CommonUtils.parseValueWithDataType(properties, CommonUtils.FixType.PREFIX),
                0L,
                0L));

        if ("close".equals(message.getButtonActionType(buttonNumber)) ||
                "weblink_and_close".equals(message.getButtonActionType(buttonNumber)) ||
                "deeplink_and_close".equals(message.getButtonActionType(buttonNumber)) ||
                "dont_show_me_today_and_close".equals(message.getButtonActionType(buttonNumber))) {
            // no extra handling for close actions
        }
    }

    /**
     * Show full screen message
     *
     * @param message    inApp Message instance
     * @param activity   activity instance
     * @param inAppMessageView view of in app message
     * @param isCarried data already sent
     */
    private void showMessage(final DfnInAppMessage message,
                             final Activity activity,
                             final InAppMessageView inAppMessageView,
                             final boolean isCarried) {
        // Every step below runs inside this try, so each of these ends in the catch and closes the
        // message: a null image, an unparsable color string (Color.parseColor throws
        // IllegalArgumentException), a missing view or a null layout string.
        try {
            // The listener's onClose reads the controller field at call time, not the presenter
            // built here. Once a later showMessage() replaces the field, closing from this
            // listener acts on the newer presenter.
            controller = new InAppMessagePresenter(
                    message,
                    new InAppMessageViewListener() {
                        @Override
                        public void onClose(Activity activity, CloseReason closeReason) {
                            AbxLog.i("inAppMessage onClose: " + closeReason, true);
                            controller.closeView(activity);
                        }
                    });

            // Any orientation other than portrait, including undefined, selects the landscape
            // image; the same flag drives both setupImage() and trackImpression().
            boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // A null image stops the setup, and the message is closed with CloseReason.ERROR.
            this.setupImage(inAppMessageView, isPortrait, message, controller, activity);

            int numberOfButtons = message.getNumberOfButtons();
            // Zero buttons hides both button rows, one button shows the single row with index 0,
            // and two buttons show the dual row. Any other count hides both rows and logs an
            // error, but the message is still shown.
            switch (numberOfButtons) {
                case 0:
                    this.hideButtons(inAppMessageView);
                    break;
                case 1:
                    final Button singleButton =
                            inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_single);
                    final LinearLayout singleLayout =
                            inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
                    final LinearLayout dualLayout =
                            inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);

                    dualLayout.setVisibility(View.GONE);
                    singleLayout.setVisibility(View.VISIBLE);
                    this.setupButton(controller, singleButton, message, 0);
                    break;
                case 2:
                    this.setupButtons(inAppMessageView, controller, message, activity);
                    break;
                default:
                    this.hideButtons(inAppMessageView);
                    AbxLog.e("createInAppMessage: Invalid button number!", true);
                    break;
            }

            // Text is filled only for the image_and_text layout, although show() inflates the
            // with-text layout for every layout string other than image and scrollable_image.
            if (message.getLayout().equals("image_and_text")) {
                this.setupText(inAppMessageView, message);
            }
            this.setupCloseButton(inAppMessageView, message);

            // The presenter gets its view only after all widgets are configured; then its listener
            // is bound and trackImpression() displays the message.
            controller.inAppMessageView = inAppMessageView;
            controller.bindListener();
            trackImpression(activity, controller, message, isPortrait, isCarried);
        } catch (Exception e) {
            AbxLog.e("createInAppMessage: ", e, true);
            InAppMessageManager.SingletonHolder.INSTANCE.close(CloseReason.ERROR);
        }
    }

    /**
     * Inflation runs on the calling thread, and only the view setup moves to the UI thread;
     * runOnUiThread runs the task at once when already on the UI thread and posts it otherwise.
     * Exceptions here are not caught by showMessage()'s error close, for example a null layout
     * string or a layout root that is not an InAppMessageView (ClassCastException).
     */
    @Override
    public void show(final Activity activity, DfnInAppMessage message, boolean isCarried) {

        this.inAppMessage = message;
        InAppMessageView inAppMessageView;
        LayoutInflater inflater = activity.getLayoutInflater();

        // Image only
        if (message.getLayout().equals("image")) {
            // With a null root the view has no parent here; it is handed to the presenter in
            // showMessage().
            inAppMessageView = (InAppMessageView) inflater.inflate(R.layout.layout_full_message_image, null);
        } else if (message.getLayout().equals("scrollable_image")) {
            inAppMessageView = (InAppMessageView) inflater.inflate(R.layout.layout_full_message_scrollable_image, null);
        } else {
            //Default settings
            inAppMessageView = (InAppMessageView) inflater.inflate(R.layout.layout_full_message_image_with_text, null);
        }
        // The lambda captures this call's message, activity, view and flag, so the UI-thread task
        // uses them even if inAppMessage changes before it runs.
        activity.runOnUiThread(() -> showMessage(message, activity, inAppMessageView, isCarried));
    }

    /**
     * Forwards to the current presenter's listener; for presenters made by showMessage(), that
     * listener logs the reason and calls closeView on the controller field.
     */
    @Override
    public void onClose(final Activity activity, final CloseReason closeReason) {
        if (controller != null) {
            controller.listener.onClose(activity, closeReason);
        }
    }

    /**
     * @param activity activity
     * @param message inApp message
     * @param isPortrait orientation
     * @param isCarried is impression already tracked
     */
    public final void trackImpression(Activity activity,
                                      InAppMessagePresenter controller,
                                      DfnInAppMessage message,
                                      boolean isPortrait,
                                      boolean isCarried) {
        // The presenter displays the message first whatever isCarried is; the flag only suppresses
        // the impression event below.
        controller.showInAppMessage(activity, message, isPortrait, false);

        if (isCarried) {
            AbxLog.w("send impression is blocked because it is carried.", true);
            return;
        }

        // Builds properties like the click trackers: the growth-event JSON if it converts, the
        // campaign id only when missing, and event type impression.
        Map<String, Object> properties = new HashMap<>();

        try {
            properties = CommonUtils.getMapFromJSONObject(message.growthEventParam.getJson());
        } catch (Exception e) {
            AbxLog.w(e, true);
        }

        if (!properties.containsKey("abx:gf:campaign_id")) {
            properties.put("abx:gf:campaign_id", message.getCampaignId());
        }

        properties.put("abx:gf:event_type", "impression");

        // Image fields are added only when the bitmap for the current orientation exists; from
        // showMessage() it always does, since setupImage() would have thrown first. Size is
        // getByteCount below KitKat and getAllocationByteCount otherwise, which can be larger for
        // a reused bitmap. An ARGB_8888 bitmap of 1080 by 1920 gives 1080 × 1920 × 4 = 8,294,400
        // bytes.
        if (isPortrait) {
            if (message.getPortraitImage() != null) {
                properties.put("abx:gf:image_url", message.getPortraitImageURL());
                properties.put("abx:gf:is_image_downloaded", message.getsIsPortraitImageDownloaded());

                properties.put("abx:gf:image_size", (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? message.getPortraitImage().getByteCount() : message.getPortraitImage().getAllocationByteCount());
            }
        } else {
            if (message.getLandScapeImage() != null) {
                properties.put("abx:gf:image_url", message.getLandscapeImageURL());
                properties.put("abx:gf:is_image_downloaded", message.getsIsLandscapeImageDownloaded());
                properties.put("abx:gf:image_size", (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? message.getLandScapeImage().getByteCount() : message.getLandScapeImage().getAllocationByteCount());
            }
        }

        ((EventDispatcherImpl) sdkMarker).addEvent(new EventRecord(
                "abx",
                "in_app_message_action",
                CommonUtils.parseValueWithDataType(properties, CommonUtils.FixType.PREFIX),
                0L,
                0L));
    }

    /**
     * Setup full screen close button
     *
     * @param inAppMessageView full screen notification view
     * @param message          inApp message instance
     */
    public final void setupCloseButton(final View inAppMessageView, final DfnInAppMessage message) {
        final ImageButton closeButton = inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_close_button);
        // The click closes the message through the manager.
        closeButton.setOnClickListener(v -> InAppMessageManager.SingletonHolder.INSTANCE.close(CloseReason.ON_CLICK_FROM_CLOSE_BUTTON));

        // Both tints use SRC_IN, which keeps the drawable's alpha shape and replaces its color; Q
        // and later use BlendModeColorFilter, older releases use the PorterDuff overload. Color
        // strings must be Color.parseColor formats such as #RRGGBB or #AARRGGBB, or
        // IllegalArgumentException ends showMessage() with an error close.
        final int iconColor = Color.parseColor(message.getDefaultCloseButtonColor());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            closeButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        } else {
            closeButton.setColorFilter(new BlendModeColorFilter(iconColor, BlendMode.SRC_IN));
        }

        // The border drawable is tinted with the background color and becomes the button's
        // background, so the icon color and the ring color are set separately.
        final int bgColor = Color.parseColor(message.getDefaultCloseButtonBgColor());
        final Drawable drawable = inAppMessageView.getResources().getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            drawable.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
        } else {
            drawable.setColorFilter(new BlendModeColorFilter(bgColor, BlendMode.SRC_IN));
        }
        closeButton.setBackgroundDrawable(drawable);
    }

    /**
     * Setup full screen 2 buttons
     *
     * @param inAppMessageView full screen notification view instance
     * @param controller       controller instance
     * @param message          inApp message instance
     */
    public void setupButtons(View inAppMessageView, InAppMessagePresenter controller, DfnInAppMessage message, Activity activity) {
        // Shows the dual row, hides the single row and configures the left button with index 0 and
        // the right button with index 1.
        final LinearLayout singleLayout =
                inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
        final LinearLayout dualLayout =
                inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);

        dualLayout.setVisibility(View.VISIBLE);
        singleLayout.setVisibility(View.GONE);

        final Button leftButton = inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_first);
        final Button rightButton = inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_second);
        this.setupButton(controller, leftButton, message, 0);
        this.setupButton(controller, rightButton, message, 1);
    }

    /**
     * Setup full screen image
     *
     * @param inAppMessageView    full screen notification view instance
     * @param message       inApp message instance
     * @param presenter  controller instance
     */
    public final void setupImage(final View inAppMessageView,
                                 final boolean isPortrait,
                                 final DfnInAppMessage message,
                                 final InAppMessagePresenter presenter,
                                 final Activity activity) {
        // Each view used below must exist in the inflated layout; a missing one is null, and the
        // next call on it throws, which showMessage() turns into an error close.
        final ImageView imageView = inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_imageview);
        final ProgressBar progressBar = inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar);
        final FrameLayout progressBarLayout = inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar_layout);
        final ImageView defaultImageView = inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview);
        final LinearLayout defaultImageViewLayout = inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview_layout);

        Bitmap image = (isPortrait) ? message.getPortraitImage() : message.getLandScapeImage();

        // With no image, the setup stops and showMessage closes the message with ERROR.
        if (CommonUtils.isNull(image)) {
            AbxLog.e("image is null", true);
            throw new IllegalStateException("image is null");
        } else {
            // The bitmap is already loaded, so the progress indicator and the default placeholder
            // are hidden and the real image view is shown.
            progressBar.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            defaultImageViewLayout.setVisibility(View.GONE);

            if ("scrollable_image".equals(message.getLayout())) {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                // Without a WindowManager, the scrollable layout falls back to the same
                // center-crop display as the other layouts.
                if (wm == null) {
                    imageView.setImageBitmap(image);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // Ratios are height over width. On a 1080 × 1920 screen, displayRatio is 1.78;
                    // a 1000 × 3000 image (3.0) is taller and is pinned to the top so it scrolls.
                    // A 1000 × 1000 image (1.0) is aligned by the message's align option, center
                    // or else top, and the scroll view is filled with the message background
                    // color.
                    double displayRatio = (double) size.y / size.x;
                    double imageRatio = (double) image.getHeight() / image.getWidth();

                    // Image ratio is taller than screen
                    if (imageRatio > displayRatio) {
                        imageView.setImageBitmap(image);
                        setImageGravity(imageView, Gravity.TOP);
                    } else {
                        setImageGravity(
                                imageView,
                                "center".equals(message.getScrollableImageOptionAlign()) ? Gravity.CENTER : Gravity.TOP
                        );
                        imageView.setImageBitmap(image);
                        final ScrollView scrollView = inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_scrollable_image_scrollview);
                        scrollView.setBackgroundColor(Color.parseColor(message.getBgColor()));
                    }
                }
            } else {
                imageView.setImageBitmap(image);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // The image becomes clickable only when it has a non-empty action id. The listener
            // gets the action details, the presenter's listener, the context and a callback that
            // records the click event.
            if (!CommonUtils.isNullOrEmpty(message.getImageClickActionId())) {
                imageView.setOnClickListener(new ImageButtonAction.ButtonClickListener(
                        message.getCampaignId(),
                        message.getImageClickActionId(),
                        message.getImageClickActionType(),
                        message.getImageClickActionArg(),
                        presenter.listener,
                        context,
                        () -> trackImageClick(message)
                ));
            }
        }
    }

    /**
     * The image view's layout params must be FrameLayout.LayoutParams, meaning its parent is a
     * FrameLayout, or the cast throws; setting them back requests a new layout so the gravity
     * takes effect.
     */
    public final void setImageGravity(ImageView imageView, int gravity) {
        FrameLayout.LayoutParams scrollableImageViewParam = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        scrollableImageViewParam.gravity = gravity;
        imageView.setLayoutParams(scrollableImageViewParam);
    }

    /**
     * Setup full screen button
     *
     * @param presenter       controller instance
     * @param button       button instance
     * @param message      inApp message instance
     * @param buttonNumber Defines which button is clicked. Its value will be:
     *                     0 for single or left,
     *                     1 for right
     */
    public void setupButton(final InAppMessagePresenter presenter, final Button button, final DfnInAppMessage message, final int buttonNumber) {
        // All values come from the message by button index, 0 for single or left and 1 for right,
        // and each color string goes through Color.parseColor, which throws
        // IllegalArgumentException on bad input.
        button.setText(message.getButtonText(buttonNumber));
        button.setTextColor(Color.parseColor(message.getButtonTextColor(buttonNumber)));

        GradientDrawable gradientDrawable = new GradientDrawable();
        // A fresh drawable is made per button, so left and right buttons never share border or
        // fill colors; the stroke width of 5 is in pixels.
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // Set button border size with default 5
        gradientDrawable.setStroke(5, Color.parseColor(message.getButtonBoarderColor(buttonNumber)));
        gradientDrawable.setColor(Color.parseColor(message.getButtonBackgroundColor(buttonNumber)));

        // setBackground exists from Jelly Bean on; earlier releases use the older
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(gradientDrawable);
        } else {
            button.setBackground(gradientDrawable);
        }

        // The click callback captures buttonNumber, so each button records its own action id.
        button.setOnClickListener(new ImageButtonAction.ButtonClickListener(message.getCampaignId(),
                message.getButtonActionID(buttonNumber),
                message.getButtonActionType(buttonNumber),
                message.getButtonActionArgument(buttonNumber),
                presenter.listener,
                context,
                () -> trackButtonClick(message, buttonNumber)
        ));
    }

    /**
     * Hide all buttons
     *
     * @param inAppMessageView full screen notification view
     */
    public final void hideButtons(View inAppMessageView) {
        // Hides both rows; used for zero buttons and for unsupported counts.
        final LinearLayout singleLayout =
                inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
        final LinearLayout dualLayout =
                inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);

        singleLayout.setVisibility(View.GONE);
        dualLayout.setVisibility(View.GONE);
    }

    public final void setupText(View inAppMessageView, DfnInAppMessage message) {
        final RelativeLayout textLayout = inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_text_layout);
        final TextView titleTextView = inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_title);
        titleTextView.setText(message.getTitleText());
        titleTextView.setTextColor(Color.parseColor(message.getTitleTextColor()));

        final TextView bodyTextView = inAppMessageView.findViewById(R.id.com_selvedex_inappmessage_body);
        bodyTextView.setText(message.getBodyText());
        bodyTextView.setTextColor(Color.parseColor(message.getBodyTextColor()));

        // The alignment strings center, right and left set both text views; any other value keeps
        // the gravity from the layout XML.
        if ("center".equals(message.getTextAlign())) {
            titleTextView.setGravity(Gravity.CENTER);
            bodyTextView.setGravity(Gravity.CENTER);
        } else if ("right".equals(message.getTextAlign())) {
            titleTextView.setGravity(Gravity.RIGHT);
            bodyTextView.setGravity(Gravity.RIGHT);

        } else if ("left".equals(message.getTextAlign())) {
            titleTextView.setGravity(Gravity.LEFT);
            bodyTextView.setGravity(Gravity.LEFT);
        }

        // The text area background uses the same message background color as the scrollable
        // image's scroll view.
        textLayout.setBackgroundColor(Color.parseColor(message.getBgColor()));
    }
}
