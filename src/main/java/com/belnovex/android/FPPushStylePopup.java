/*
 * Shows a campaign message as a banner dialog at the top of the screen that slides in, hides
 * itself after a delay and reacts to swipes, taps and the back key. The campaign data comes from
 * the fragment arguments: onViewCreated fills in title, text, colors and an optional image, and
 * reports the message as read and checked through BelnoVexManager. All motion is done by animating
 * the dialog window's decor view. After first layout the decor view is placed above the screen and
 * slid in, and once the slide-in ends, message 1000 on the handler calls slideOutAndDismiss. The
 * touch listener stops that timer while the card is held and moves the banner with the finger. On
 * release it either dismisses the banner or, for a small drag, reports a click to campaignListener
 * before dismissing.
 */
package com.belnovex.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.belnovex.android.dataset.Campaign;
import com.belnovex.android.dataset.CampaignMessage;
import com.belnovex.android.interfaces.OnCampaignClickListener;

import org.json.JSONObject;

/**
 * <pre>
 * 설명		: 화면 상단에 표시되는 푸시 스타일 캠페인 팝업
 * </pre>
 */
public class FPPushStylePopup extends DialogFragment {

    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stores the gap between the view's position and the finger so moves keep that
                    // offset, and stops the auto-hide timer while the card is held.
                    touchOffsetY = view.getY() - event.getRawY();
                    handler.removeMessages(1000);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float y = event.getRawY() + touchOffsetY;

                    // dragProgress is the distance from the top as a fraction of the card height:
                    // a card 200 tall with y at -100 gives 0.5.
                    dragProgress = Math.abs(y / view.getHeight());
                    y -= FPUtility.getInstance().getStatusBarHeight(getContext());
                    // Results above -79 snap back to the resting position of minus the status bar
                    // height with progress 0, so downward drags and small upward drags leave the
                    // banner in place; with a 60 status bar, y of -100 becomes -160 and the banner
                    // follows.
                    if (y > -79.0F) {
                        y = -FPUtility.getInstance().getStatusBarHeight(getContext());
                        dragProgress = 0;
                    }

                    getDecorView().animate()
                            .y(y)
                            .setDuration(0)
                            .start();
                    break;
                case MotionEvent.ACTION_UP:
                    // Above 0.3 the release counts as a swipe and only clears pending messages;
                    // otherwise it counts as a tap, snaps back and passes the arguments as JSON to
                    // the listener. Both paths end in slideOutAndDismiss.
                    if (Math.abs(dragProgress) > 0.3) {
                        handler.removeCallbacksAndMessages(null);
                    } else {
                        getDecorView().animate()
                                .y(-FPUtility.getInstance().getStatusBarHeight(getContext()))
                                .setDuration(200)
                                .start();
                        if (campaignListener != null) {

                            campaignListener.onClick(FPUtility.getInstance().bundleToJson(getArguments()));

                        }
                    }
                    slideOutAndDismiss();
                    break;
            }

            return false;
        }
    };


    /**
     * Set in onViewCreated; slideOutAndDismiss reads its height, so that method must not run
     * before the view exists.
     */
    public CardView cardView;

    /**
     * Gap between the view's y and the finger's raw y, taken on ACTION_DOWN.
     */
    public float touchOffsetY;

    /**
     * Last drag fraction from ACTION_MOVE, compared against 0.3 on ACTION_UP.
     */
    public float dragProgress;

    // what == 1000 : 일정 시간 후 팝업 닫기
    public Handler handler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so the delayed dismiss touches views on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1000)
                slideOutAndDismiss();
        }
    };

    /**
     * Records the message idx in FPUtility, then reports the campaign and message idx pair through
     * checkMsg; both outcomes are only logged.
     */
    public final void checkMessage() {
        if (getArguments() != null) {
            FPUtility.getInstance().setMessageIdx(getArguments().getString(CampaignMessage.IDX));

            BelnoVexManager.getInstance(getContext()).checkMsg(getArguments().getString(Campaign.IDX), getArguments().getString(CampaignMessage.IDX), new NetworkUtility.ObjectListener() {


                @Override
                public void onComplete(String httpCode, String httpData, JSONObject jsonObject) {

                    FPLogger.i("checkMsg onComplete", "code : " + httpCode + " | message : " + httpData);
                }

                @Override
                public void onError(String errorCode, String errorData) {
                    FPLogger.i("checkMsg onError", "code : " + errorCode + " | message : " + errorData);
                }
            });
        }


    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the banner reach the activity underneath.
        // Clearing the dim and using a transparent background leaves only the card visible, and
        // TOP gravity pins the window to the top edge.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.TOP);


        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        return inflater.inflate(R.layout.fp_push_style_layout, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the pending dismiss so the banner is not closed while paused; onResume schedules
        // it again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Makes the window span the full screen width, with the height wrapping the card.
        getDialog().getWindow().setLayout(FPUtility.getInstance().getScreenWidth(getActivity()), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Restarts the 3000 ms auto-hide timer that message 1000 triggers; the hasMessages check
        // stops a second timer being added while one is pending.
        if (handler != null && !handler.hasMessages(1000))
            handler.sendEmptyMessageDelayed(1000, 3000);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // On release of the back key the banner cancels its timer and slides out. Returning true
        // consumes the event so the dialog's default back handling does not also run.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                handler.removeCallbacksAndMessages(null);
                slideOutAndDismiss();


                return true;
            }


            return false;
        });
        cardView = view.findViewById(R.id.container);
        TextView title = view.findViewById(R.id.txtv_title);
        TextView message = view.findViewById(R.id.txtv_message);
        ImageView imageView = view.findViewById(R.id.imgv_image);


        // Being clickable makes the card consume ACTION_DOWN, so MOVE and UP keep reaching
        // touchListener even though it returns false.
        cardView.setClickable(true);
        cardView.setOnTouchListener(touchListener);
        // Posted so it runs after layout, when cardView.getHeight is known; with a card 180 tall
        // and a status bar of 60, the decor view jumps to y -240, fully hidden, and the listener
        // then slides it in.
        cardView.post(new Runnable() {
            @Override
            public void run() {
                int statusHeight = FPUtility.getInstance().getStatusBarHeight(getContext());
                getDecorView().animate()
                        .y(-(cardView.getHeight() + statusHeight))
                        .setDuration(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                slideInAndScheduleHide();
                            }
                        })
                        .start();
            }
        });
        // Colors go through Color.parseColor. Empty values, and values in a format it does not
        // recognise, keep the layout's colors.
        if (getArguments() != null) {
            String fontColor = getArguments().getString(CampaignMessage.FONT_COLOR);
            String bgColor = getArguments().getString(CampaignMessage.BG_COLOR);
            String imageUrl = getArguments().getString(CampaignMessage.IMAGE_LINK);
            // Title and message text go through convertText before display.
            String titleString = FPUtility.getInstance(getContext()).convertText(getArguments().getString(CampaignMessage.TITLE));
            String messageString = FPUtility.getInstance(getContext()).convertText(getArguments().getString(CampaignMessage.MESSAGE));

            title.setText(titleString);
            message.setText(messageString);
            try {
                if (!TextUtils.isEmpty(fontColor)) {
                    title.setTextColor(Color.parseColor(fontColor));
                    message.setTextColor(Color.parseColor(fontColor));
                }
            } catch (IllegalArgumentException ignored) {
            }
            try {
                if (!TextUtils.isEmpty(bgColor)) {
                    cardView.setCardBackgroundColor(Color.parseColor(bgColor));
                }
            } catch (IllegalArgumentException ignored) {
            }
            // The image loads asynchronously; a failed load or a missing URL hides the image view.
            if (!TextUtils.isEmpty(imageUrl)) {
                BelnoVexManager.getInstance(getContext()).getAttachedImageURL(imageUrl, new NetworkUtility.NetworkBitmapListener() {

                    @Override
                    public void onComplete(String httpCode, String httpData, Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onError(String errorCode, String errorData) {
                        imageView.setVisibility(View.GONE);
                    }
                });
            } else {
                imageView.setVisibility(View.GONE);
            }

            // Both server reports fire each time the view is created and the arguments are
            // present.
            markMessageRead();
            checkMessage();
            FPUtility.getInstance().setMessageIdx(getArguments().getString(CampaignMessage.IDX));

        }
    }

    /**
     * Slides the banner to its resting y, minus the status bar height, over 300 ms, then arms the
     * 3000 ms auto-hide.
     */
    public final void slideInAndScheduleHide() {
        getDecorView().animate()
                .y(-FPUtility.getInstance().getStatusBarHeight(getContext()))
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // A ViewPropertyAnimator keeps its listener for later animations, so it is
                        // cleared here; otherwise every drag animation would end by scheduling
                        // another hide.
                        getDecorView().animate().setListener(null);
                        handler.sendEmptyMessageDelayed(1000, 3000);
                    }
                })
                .start();
    }

    /**
     * Reached from the timer, a swipe, a tap and the back key. It moves the banner a full card
     * height plus status bar above the top in 100 ms, then dismisses the fragment.
     */
    public final void slideOutAndDismiss() {
        getDecorView().animate()
                .y(-(cardView.getHeight() + FPUtility.getInstance().getStatusBarHeight(getContext())))
                .setDuration(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        dismiss();
                    }
                })
                .start();
    }

    /**
     * All animations move this window decor view, not the card, so the whole dialog window slides.
     */
    public final View getDecorView() {
        return getDialog().getWindow().getDecorView();
    }

    /**
     * Optional; called only on a tap release, with the fragment arguments converted to JSON.
     */
    public OnCampaignClickListener campaignListener;

    public void setCampaignListener(OnCampaignClickListener listener) {
        this.campaignListener = listener;
    }

    /**
     * Reports the campaign and message idx pair as read through setReadMsg; success and failure
     * are only logged.
     */
    public final void markMessageRead() {
        if (getArguments() != null) {
            BelnoVexManager.getInstance(getContext()).setReadMsg(getArguments().getString(Campaign.IDX), getArguments().getString(CampaignMessage.IDX), new NetworkUtility.ObjectListener() {
                @Override
                public void onComplete(String httpCode, String httpData, JSONObject jsonObject) {
                    FPLogger.i("setReadMsg onComplete", "code : " + httpCode + " | message : " + httpData);
                }

                @Override
                public void onError(String errorCode, String errorData) {
                    FPLogger.i("setReadMsg onError", "code : " + errorCode + " | message : " + errorData);
                }
            });
        }

    }

}
