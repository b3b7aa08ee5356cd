/*
 * Builds a modal in-app message inside an activity, shows it, and reports its impression and click
 * events. show stores the message and posts createModal to the UI thread. createModal picks one of
 * three layouts from the message's layout string, fills in the image and text, overlay, buttons
 * and close button, binds the presenter, and then sendImpression displays it and, unless the
 * message is carried, queues an impression event. The current presenter is kept in the modal
 * field, which onClose uses to close the view. A failure while building ends in a close with
 * reason ERROR through the manager singleton.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

/**
 * Relies on InAppMessageBase for the context, sdkMarker and inAppMessage fields used below.
 */
public class InAppMessageModalHandler extends InAppMessageBase {
    // currently shown modal
    public InAppMessagePresenter modal;

    /**
     * Every event sent here casts the marker to EventDispatcherImpl, so a marker of any other type
     * throws ClassCastException at the first event.
     */
    public InAppMessageModalHandler(InAppMessageContext context, SdkMarker marker) {
        super(context, marker);
    }

    /**
     * Close button listener, closes the in app message.
     *
     * @param view view that is having the listener applied to it.
     */
    public static void onCloseClick(View view) {
        // Static so it can be used as a method reference; it closes through the manager singleton
        // rather than through this handler's presenter.
        InAppMessageManager.SingletonHolder.INSTANCE.close(CloseReason.ON_CLICK_FROM_CLOSE_BUTTON);
    }

    /**
     * In app message Image click event.
     *
     * @param message in app message object to extract the click event from.
     */
    private void sendImageClickEvent(DfnInAppMessage message) {
        // Starts as an empty map, so if reading growthEventParam throws (for example when it is
        // null) the event still goes out, with only the keys added below.
        Map<String, Object> eventParams = new HashMap<String, Object>();
        try {
            eventParams = CommonUtils.getMapFromJSONObject(message.growthEventParam.getJson());
        } catch (Exception e) {
            AbxLog.w(e, true);
        }

        // A campaign id already in the growth params wins; the message's own id is only a
        // fallback.
        if (!eventParams.containsKey("abx:gf:campaign_id")) {
            eventParams.put("abx:gf:campaign_id", message.getCampaignId());
        }
        // The action id and event type always overwrite any entries of the same name from the
        // growth params.
        eventParams.put("abx:gf:action_id", message.getImageClickActionId());
        eventParams.put("abx:gf:event_type", "click");
        // The record is queued only after all parameters are built; a failure in the cast below
        // happens after that work is done.
        EventRecord eventRecord = new EventRecord("abx",
                "in_app_message_action",
                CommonUtils.parseValueWithDataType(eventParams, CommonUtils.FixType.PREFIX),
                0, 0);
        ((EventDispatcherImpl) this.sdkMarker).addEvent(eventRecord);

        // the action types are only checked here, no further action is taken
        if ("close".equals(message.getImageClickActionType()) ||
                "weblink_and_close".equals(message.getImageClickActionType()) ||
                "deeplink_and_close".equals(message.getImageClickActionType())) {
        } else if ("dont_show_me_today_and_close".equals(message.getImageClickActionType())) {
        }
    }

    /**
     * In app message Button click event.
     *
     * @param message     in app message object to extract the click event from.
     * @param buttonIndex int index of which button was clicked. 0 is the first button, 1 is the second button.
     */
    private void sendButtonClickEvent(DfnInAppMessage message, int buttonIndex) {
        // Uses the same parameter recipe as the image click, but the action id comes from the
        // clicked button's index.
        Map<String, Object> eventParams = new HashMap<String, Object>();
        try {
            eventParams = CommonUtils.getMapFromJSONObject(message.growthEventParam.getJson());
        } catch (Exception e) {
            AbxLog.w(e, true);
        }
        if (!eventParams.containsKey("abx:gf:campaign_id")) {
            eventParams.put("abx:gf:campaign_id", message.getCampaignId());
        }
        eventParams.put("abx:gf:event_type", "click");
        // Index 0 reads the first button's action id and index 1 the second, matching what
        // setupDualButtons passes.
        eventParams.put("abx:gf:action_id", message.getButtonActionID(buttonIndex));
        EventRecord eventRecord = new EventRecord("abx",
                "in_app_message_action",
                CommonUtils.parseValueWithDataType(eventParams, CommonUtils.FixType.PREFIX),
                0, 0);
        ((EventDispatcherImpl) this.sdkMarker).addEvent(eventRecord);

        // the action types are only checked here, no further action is taken
        if ("close".equals(message.getButtonActionType(buttonIndex)) ||
                "weblink_and_close".equals(message.getButtonActionType(buttonIndex)) ||
                "deeplink_and_close".equals(message.getButtonActionType(buttonIndex))) {
        } else if ("dont_show_me_today_and_close".equals(message.getButtonActionType(buttonIndex))) {
        }
    }

    /**
     * Method to create the InAppMessage layout from the provided xml files for each layout
     *
     * @param message in app message object to extract the click event from.
     * @param activity         activity in which to inflate the view into.
     * @param carried          whether the message is carried; if so, no impression is sent.
     *
     */
    private void createModal(DfnInAppMessage message, final Activity activity, final boolean carried) {
        // Any exception while building, such as an unparseable color, a missing view or a null
        // image, reaches the catch below, which closes with ERROR.
        try {
            // Setup modal
            this.modal = new InAppMessagePresenter(message, new InAppMessageViewListener() {
                @Override
                public void onClose(final Activity activity, final CloseReason closeReason) {
                    AbxLog.i("inAppMessage onClose: " + closeReason, true);
                    modal.closeView(activity);
                }
            });
            // Orientation is read once, picks the bitmap, and is passed to sendImpression so the
            // reported image matches the one shown. For example, in portrait the portrait bitmap
            // is drawn and its URL and size are reported.
            boolean orientationIsPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // inflate view into activity
            InAppMessageView inAppMessageTemplate;
            // Layout strings are compared exactly and case-sensitively; a value such as "Image" or
            // null falls through to the unknown branch.
            if ("image_and_text".equals(message.getLayout())) {
                inAppMessageTemplate = (InAppMessageView) activity.getLayoutInflater().inflate(R.layout.layout_modal_message_image_and_text, null);
                Bitmap imageBitmap = (orientationIsPortrait) ? message.getPortraitImage() : message.getLandScapeImage();
                setupImage(inAppMessageTemplate, message, this.modal, imageBitmap);
                setupText(inAppMessageTemplate, message);
            } else if ("image".equals(message.getLayout())) {
                inAppMessageTemplate = (InAppMessageView) activity.getLayoutInflater().inflate(R.layout.layout_modal_message_image, null);
                Bitmap imageBitmap = (orientationIsPortrait) ? message.getPortraitImage() : message.getLandScapeImage();
                setupImage(inAppMessageTemplate, message, this.modal, imageBitmap);
            } else if ("text".equals(message.getLayout())) {
                inAppMessageTemplate = (InAppMessageView) activity.getLayoutInflater().inflate(R.layout.layout_modal_message_text, null);
                setupText(inAppMessageTemplate, message);
            } else { // unknown layout
                AbxLog.d("createInAppMessage: unknown modal layout type", true);
                // Nothing is shown or sent for this message; the close releases the busy flag.
                InAppMessageManager.SingletonHolder.INSTANCE.close(CloseReason.ERROR);
                return;
            }

            // Sets the overlay color drawable
            RelativeLayout modalContainer = inAppMessageTemplate.findViewById(R.id.com_selvedex_inappmessage_modal_container);
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException otherwise, which the catch turns into an ERROR close.
            modalContainer.setBackgroundColor(Color.parseColor(message.getOverlayColor()));

            // consume any clicks outside of in app message so User cant click on things below in app message.
            modalContainer.setOnTouchListener(new TouchConsumer(this));

            //Set The buttons based on number
            switch (message.getNumberOfButtons()) {
                // No buttons: the whole button area is hidden.
                case 0:
                    hideButtons(inAppMessageTemplate);
                    break;
                case 1:
                    setupSingleButton(inAppMessageTemplate, this.modal, message, activity);
                    break;
                case 2:
                    setupDualButtons(inAppMessageTemplate, this.modal, message, activity);
                    break;
                // Counts above two or below zero are handled like zero, so the modal is still
                // shown, just without buttons.
                default:
                    hideButtons(inAppMessageTemplate);
                    AbxLog.e("CreateInAppMessage : Invalid button number!", true);
                    break;
            }
            // Change color of Close Button and setup Close Button.
            setupCloseButton(inAppMessageTemplate, message);

            // The view is attached to the presenter before bindListener and before sendImpression
            // shows it.
            this.modal.inAppMessageView = inAppMessageTemplate;
            this.modal.bindListener();

            // Showing and the impression come last, so a message that fails at any earlier step is
            // neither displayed nor counted.
            sendImpression(activity, modal, message, orientationIsPortrait, carried);

        } catch (Exception e) {
            AbxLog.e("CreateInAppMessage : ", e, true);
            InAppMessageManager.SingletonHolder.INSTANCE.close(CloseReason.ERROR);
        }
    }

    /**
     * Stores the message and creates the modal on the UI thread.
     *
     * @param activity       activity in which this will be shown.
     * @param message        in app message object to hold all the info.
     * @param messageCarried boolean that takes in the value of the in app message being sent as carried or not.
     **/
    @Override
    public void show(Activity activity, DfnInAppMessage message, boolean messageCarried) {
        // Stored on the calling thread before the post, so inAppMessage is already updated while
        // the modal is still being built on the UI thread.
        this.inAppMessage = message;
        activity.runOnUiThread(() -> createModal(message, activity, messageCarried));
    }

    @Override
    public void onClose(Activity activity, CloseReason closeReason) {
        // modal stays null until createModal has created a presenter; before that, onClose does
        // nothing. The field is not cleared here after closing.
        if (this.modal != null) {
            this.modal.listener.onClose(activity, closeReason);
        }
    }

    /**
     * This method takes the campaign and sends the impression event.
     *
     * @param activity       activity in which this will be shown.
     * @param presenter      InAppMessagePresenter that will display the view for the campaign
     * @param message        in app message object to hold all the info.
     * @param isPortrait     whether the device is in portrait orientation
     * @param messageCarried boolean that takes in the value of the in app message being sent as carried or not.
     **/
    public void sendImpression(Activity activity, InAppMessagePresenter presenter, DfnInAppMessage message, boolean isPortrait, boolean messageCarried) {
        // show view
        presenter.showInAppMessage(activity, message, isPortrait, false);

        // A carried message is still displayed above; only the impression event is skipped.
        if (!messageCarried) {
            Map<String, Object> eventParams = new HashMap<>();
            try {
                eventParams = CommonUtils.getMapFromJSONObject(message.growthEventParam.getJson());
            } catch (Exception e) {
                AbxLog.w(e, true);
            }
            if (!eventParams.containsKey("abx:gf:campaign_id")) {
                eventParams.put("abx:gf:campaign_id", message.getCampaignId());
            }
            eventParams.put("abx:gf:event_type", "impression");
            // Image keys are added only for image layouts, and only for the bitmap of the current
            // orientation; if that bitmap is null, the impression has no image keys.
            if (!message.getLayout().equals("text")) {
                if (isPortrait && message.getPortraitImage() != null) {
                    eventParams.put("abx:gf:image_url", message.getPortraitImageURL());
                    eventParams.put("abx:gf:is_image_downloaded", message.getsIsPortraitImageDownloaded());
                    int imageSize;
                    // getAllocationByteCount exists from KitKat on; before that getByteCount is
                    // used. For a 100 by 50 ARGB_8888 bitmap, getByteCount gives 100 × 50 × 4 =
                    // 20000; the allocation count can be larger when the bitmap reuses a bigger
                    // buffer.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        imageSize = message.getPortraitImage().getByteCount();
                    } else {
                        imageSize = message.getPortraitImage().getAllocationByteCount();
                    }
                    eventParams.put("abx:gf:image_size", imageSize);
                } else if (!isPortrait && message.getLandScapeImage() != null) {
                    eventParams.put("abx:gf:image_url", message.getLandscapeImageURL());
                    eventParams.put("abx:gf:is_image_downloaded", message.getsIsLandscapeImageDownloaded());
                    int imageSize;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        imageSize = message.getLandScapeImage().getByteCount();
                    } else {
                        imageSize = message.getLandScapeImage().getAllocationByteCount();
                    }
                    eventParams.put("abx:gf:image_size", imageSize);
                }
            }
            // Send Impression
            EventRecord eventRecord = new EventRecord("abx",
                    "in_app_message_action",
                    CommonUtils.parseValueWithDataType(eventParams, CommonUtils.FixType.PREFIX),
                    0,
                    0);
            ((EventDispatcherImpl) this.sdkMarker).addEvent(eventRecord);
        } else {
            // Nothing is sent in this case, but the view was already shown above.
            AbxLog.w("send impression is blocked because it is carried.", true);
        }
    }

    /**
     * Both colors come from the message, so an unparseable close button color throws here and ends
     * the modal with ERROR.
     */
    public void setupCloseButton(View view, DfnInAppMessage message) {
        ImageButton closeButton = view.findViewById(R.id.com_selvedex_inappmessage_modal_close_button);
        closeButton.setOnClickListener(InAppMessageModalHandler::onCloseClick);

        // retrieve the close button color from the in app message, and change the color of the close button.
        int closeButtonColor = (Color.parseColor(message.getDefaultCloseButtonColor()));
        // BlendModeColorFilter exists only from API 29 (Q), so older versions use the PorterDuff
        // overload. SRC_IN keeps the icon's shape and alpha and replaces its color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            closeButton.setColorFilter(closeButtonColor, PorterDuff.Mode.SRC_IN);
        } else {
            closeButton.setColorFilter(new BlendModeColorFilter(closeButtonColor, BlendMode.SRC_IN));
        }

        int closeButtonBgColor = (Color.parseColor(message.getDefaultCloseButtonBgColor()));
        // The border drawable is loaded from resources on each call, tinted with the background
        // color, then set as the button background.
        Drawable closeButtonBackground = view.getResources().getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            closeButtonBackground.setColorFilter(closeButtonBgColor, PorterDuff.Mode.SRC_IN);
        } else {
            closeButtonBackground.setColorFilter(new BlendModeColorFilter(closeButtonBgColor, BlendMode.SRC_IN));
        }
        closeButton.setBackgroundDrawable(closeButtonBackground);
    }

    public void setupImage(View template, DfnInAppMessage message, InAppMessagePresenter presenter, Bitmap imageBitmap) {

        // With no bitmap the setup stops here, and createModal closes the message with ERROR.
        if (CommonUtils.isNull(imageBitmap)) {
            AbxLog.e("image is null", true);
            throw new IllegalStateException("image is null");
        }
        // The progress bar and the default image are hidden, because the bitmap is already
        // available when this runs.
        ImageView imageView = template.findViewById(R.id.com_selvedex_inappmessage_modal_imageview);
        ProgressBar progressBar = template.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar);
        ImageView defaultImageView = template.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview);
        LinearLayout defaultImageLayout = template.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview_layout);
        FrameLayout progressBarLayout = template.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar_layout);
        //Set Visibilities
        imageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        progressBarLayout.setVisibility(View.GONE);
        defaultImageLayout.setVisibility(View.GONE);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(imageBitmap);
        // The image is clickable only when its action id is non-empty; otherwise no listener is
        // set and no image click event can be sent.
        if (!CommonUtils.isNullOrEmpty(message.getImageClickActionId())) {
            // sendImageClickEvent is handed to ButtonClickListener as a callback, together with
            // the action type and argument it acts on.
            imageView.setOnClickListener(new ImageButtonAction.ButtonClickListener(
                    message.getCampaignId(),
                    message.getImageClickActionId(),
                    message.getImageClickActionType(),
                    message.getImageClickActionArg(),
                    presenter.listener, context,
                    () -> sendImageClickEvent(message)
            ));
        }
    }

    public void setupDualButtons(View template, InAppMessagePresenter presenter, DfnInAppMessage message, Activity activity) {

        LinearLayout singleButtonLayout = template.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
        LinearLayout dualButtonsLayout = template.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);

        //Set Visibilities
        View dualButtonGapView = template.findViewById(R.id.com_selvedex_inappmessage_modal_view_button_space);
        // The gap view is null-checked because a layout may not contain it; the single and dual
        // rows are not checked, so their absence throws and ends in an ERROR close.
        if (CommonUtils.notNull(dualButtonGapView)) {
            dualButtonGapView.setVisibility(View.VISIBLE);
        }

        singleButtonLayout.setVisibility(View.GONE);
        dualButtonsLayout.setVisibility(View.VISIBLE);

        Button firstButton = template.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_first);
        Button secondButton = template.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_second);
        // Each index selects that button's text, colors and action from the message and is passed
        // on to the click event.
        setupButton(presenter, firstButton, message, 0);
        setupButton(presenter, secondButton, message, 1);
    }

    public void setupButton(InAppMessagePresenter presenter, Button button, DfnInAppMessage message, int buttonIndex) {
        button.setText(message.getButtonText(buttonIndex));
        // Text, border and background colors are all parsed here, so one bad color string for
        // either button aborts the whole modal.
        button.setTextColor(Color.parseColor(message.getButtonTextColor(buttonIndex)));
        // Border
        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        // Border width is 5 pixels; the border and fill colors come from the message per button.
        border.setStroke(5, Color.parseColor(message.getButtonBoarderColor(buttonIndex)));
        border.setColor(Color.parseColor(message.getButtonBackgroundColor(buttonIndex)));
        // View.setBackground exists from API 16 (Jelly Bean); older versions use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(border);
        } else {
            button.setBackgroundDrawable(border);
        }
        // Clicklisteners
        button.setOnClickListener(new ImageButtonAction.ButtonClickListener(
                message.getCampaignId(),
                message.getButtonActionID(buttonIndex),
                message.getButtonActionType(buttonIndex),
                message.getButtonActionArgument(buttonIndex),
                presenter.listener,
                context,
                () -> sendButtonClickEvent(message, buttonIndex)));
    }

    /**
     * Hides both button rows, the gap between them and, if present, the enclosing button frame. It
     * is used both for zero buttons and for invalid counts.
     */
    public final void hideButtons(View template) {
        LinearLayout singleButtonLayout = template.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
        LinearLayout dualButtonsLayout = template.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);

        //Set Visibilities
        View dualButtonGapView = template.findViewById(R.id.com_selvedex_inappmessage_modal_view_button_space);
        if (CommonUtils.notNull(dualButtonGapView)) {
            dualButtonGapView.setVisibility(View.GONE);
        }

        singleButtonLayout.setVisibility(View.GONE);
        dualButtonsLayout.setVisibility(View.GONE);

        FrameLayout buttonLayout = template.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout);
        if (CommonUtils.notNull(buttonLayout)) {
            buttonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called for the "image_and_text" and "text" layouts; the pure image layout never reaches it.
     */
    public void setupText(View template, DfnInAppMessage message) {
        RelativeLayout textAndButtonLayout = template.findViewById(R.id.com_adbirx_inappmessage_modal_text_and_button_layout);
        TextView headerText = template.findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
        TextView messageText = template.findViewById(R.id.com_selvedex_inappmessage_modal_message_text);

        // Setup headerText
        headerText.setText(message.getTitleText());
        headerText.setVisibility(View.VISIBLE);
        headerText.setTextColor(Color.parseColor(message.getTitleTextColor()));

        // setup messageText
        messageText.setText(message.getBodyText());
        messageText.setVisibility(View.VISIBLE);
        messageText.setTextColor(Color.parseColor(message.getBodyTextColor()));
        // Only the exact values "center", "right" and "left" change alignment; any other value, or
        // null, keeps the gravity from the layout.
        if ("center".equals(message.getTextAlign())) {
            headerText.setGravity(Gravity.CENTER);
            messageText.setGravity(Gravity.CENTER);
        } else if ("right".equals(message.getTextAlign())) {
            headerText.setGravity(Gravity.RIGHT);
            messageText.setGravity(Gravity.RIGHT);
        } else if ("left".equals(message.getTextAlign())) {
            headerText.setGravity(Gravity.LEFT);
            messageText.setGravity(Gravity.LEFT);
        }

        // background
        textAndButtonLayout.setBackgroundColor(Color.parseColor(message.getBgColor()));
        // The button frame gets the same background as the text panel, so the buttons sit on one
        // uniform color where the layout has that frame.
        FrameLayout buttonLayout = template.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout);
        if (CommonUtils.notNull(buttonLayout)) {
            buttonLayout.setBackgroundColor(Color.parseColor(message.getBgColor()));
        }
    }

    /**
     * Unlike hideButtons, the gap view is made visible here even though only one button is shown.
     */
    public void setupSingleButton(View template, InAppMessagePresenter presenter, DfnInAppMessage message, Activity activity) {
        LinearLayout singleButtonLayout = template.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
        LinearLayout dualButtonsLayout = template.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);

        //Set Visibilities
        View dualButtonGapView = template.findViewById(R.id.com_selvedex_inappmessage_modal_view_button_space);
        if (CommonUtils.notNull(dualButtonGapView)) {
            dualButtonGapView.setVisibility(View.VISIBLE);
        }

        singleButtonLayout.setVisibility(View.VISIBLE);
        dualButtonsLayout.setVisibility(View.GONE);
        // The single button uses the message's settings at index 0, the same index as the first of
        // two buttons.
        setupButton(presenter, template.findViewById(R.id.com_selvedex_inappmessage_modal_button_single), message, 0);
    }
}
