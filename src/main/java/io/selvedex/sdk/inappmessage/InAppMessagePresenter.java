/*
 * Attaches an in-app message view to an activity's content area (android.R.id.content), gives it
 * layout params by message type, and sizes modal messages to the screen. showInAppMessage finds
 * the content parent and, if that parent has no height yet, waits for its first global layout. It
 * then calls addInAppMessageViewToViewGroup, which detaches the view, adds it invisibly and, in a
 * posted runnable, checks the manager's current activity before focusing, resizing and revealing
 * it. The shared InAppMessageManager flags isBusy and isShown are reset on each exit path.
 * previouslyFocusedView and keyboardPending carry focus and keyboard state from showing to
 * closeView. The caller must assign inAppMessageView before showing or binding.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.selvedex.sdk.R;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.ui.inappmessage.InAppMessageView;
import io.selvedex.sdk.utils.CommonUtils;

public class InAppMessagePresenter {
    /**
     * Message whose type drives getLayoutParams and focusAndAdjustBehavior; resizing instead uses
     * the message passed to addInAppMessageViewToViewGroup.
     */
    public final DfnInAppMessage inAppMessage;
    public final InAppMessageViewListener listener;

    /**
     * Captured in showInAppMessage before the message view is added. hideKeyboard takes its window
     * token from it, and closeView hands focus back to it.
     */
    public View previouslyFocusedView = null;
    /**
     * Set from the ResultReceiver in hideKeyboard and read, then cleared, in closeView to decide
     * whether to reopen the soft keyboard.
     */
    public boolean keyboardPending = false;
    /**
     * Must be assigned by the caller; while it is null, showInAppMessage, closeView and
     * bindListener log, clear isBusy where they do so, and return without touching any view.
     */
    public InAppMessageView inAppMessageView;

    //region constructor
    public InAppMessagePresenter(final DfnInAppMessage inAppMessage,
                                 final InAppMessageViewListener listener) {
        this.inAppMessage = inAppMessage;
        this.listener = listener;
    }
    //endregion

    //region LayoutParams
    @NonNull
    public final ViewGroup.LayoutParams getLayoutParams() {
        // Defaults to MATCH_PARENT in both directions, so every type except sticky_banner,
        // including a null message or null type, covers the whole content area. The
        // do/while(false) lets each null check break straight to the return of that default.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        do {
            if (CommonUtils.isNull(inAppMessage)) {
                AbxLog.d("getLayoutParams inAppMessage is null", true);
                break;
            }

            @Nullable String inAppMessageType = inAppMessage.getType();
            if(CommonUtils.isNull(inAppMessageType)) {
                AbxLog.d("getLayoutParams inAppMessageType is null", true);
                break;
            }

            // A sticky banner spans the width, wraps its height and starts at TOP. A non-empty
            // align other than "top", for example "bottom", moves it to BOTTOM. A null or empty
            // align keeps TOP.
            if ("sticky_banner".equals(inAppMessageType)) {
                params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP;

                @Nullable String stickyBannerAlign = inAppMessage.getStickyBannerAlign();
                if(!CommonUtils.isNullOrEmpty(stickyBannerAlign)){
                    if("top".equals(stickyBannerAlign)){
                        params.gravity = Gravity.TOP;
                    }
                    else{
                        params.gravity = Gravity.BOTTOM;
                    }
                }
            }
        } while (false);

        return params;
    }
    //endregion

    //region open, close
    public void showInAppMessage(final Activity activity,
                                 final DfnInAppMessage inAppMessage,
                                 final boolean isPortrait,
                                 final boolean isRetry) {
        // Each early exit clears the manager's isBusy flag so a later message is not blocked.
        if(CommonUtils.isNull(inAppMessageView)){
            AbxLog.d("view is null", true);
            InAppMessageManager.SingletonHolder.INSTANCE.isBusy.set(false);
        }
        else {
            ViewGroup parentViewGroup = getParentViewGroup(activity);
            if (CommonUtils.isNull(parentViewGroup)) {
                AbxLog.d("parentViewGroup is null", true);
                InAppMessageManager.SingletonHolder.INSTANCE.isBusy.set(false);
            }
            else {
                AbxLog.d("parentViewGroup : " + parentViewGroup.getChildCount(), true);
                // Recorded before the message takes focus, so closeView can return focus to the
                // view the user was on.
                previouslyFocusedView = activity.getCurrentFocus();
                // A height of 0 means the content view has not been laid out yet, so adding waits
                // for the first global layout instead of measuring against an empty parent.
                if (parentViewGroup.getHeight() == 0) {
                    final ViewTreeObserver observer = parentViewGroup.getViewTreeObserver();
                    if (observer.isAlive()) {
                        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                AbxLog.d("Detected root view height of " + parentViewGroup.getHeight() + " in onGlobalLayout isRetry : " + isRetry, true);
                                // Drops any copy added earlier before adding again in the layout
                                // pass.
                                parentViewGroup.removeView(inAppMessageView);
                                addInAppMessageViewToViewGroup(activity, parentViewGroup, inAppMessageView, inAppMessage, isPortrait, isRetry);
                                // The listener is removed after its first call so later layout
                                // passes do not add the view again. removeGlobalOnLayoutListener
                                // is the older name of the same call, used before API 16.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    parentViewGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    parentViewGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                            }
                        });
                    }
                } else {
                    AbxLog.d("Detected root view height of " + parentViewGroup.getHeight() + " in normal isRetry : " + isRetry, true);
                    addInAppMessageViewToViewGroup(activity, parentViewGroup, inAppMessageView, inAppMessage, isPortrait, isRetry);
                }
            }
        }
    }

    /**
     * Moves the view into parentViewGroup and finishes showing it in a runnable posted to that
     * parent. The view stays INVISIBLE until that runnable confirms the activity is still current,
     * so nothing is seen before focus and resizing are applied. Every path either clears isBusy or
     * leaves it to the posted runnable.
     */
    public final void addInAppMessageViewToViewGroup(final Activity activity,
                                                     final ViewGroup parentViewGroup,
                                                     final View inAppMessageView,
                                                     final DfnInAppMessage inAppMessage,
                                                     final boolean isPortrait,
                                                     final boolean isRetry) {
        AbxLog.d("adding inAppMessageView to parentViewGroup", true);
        do {
            try {
                // The view is detached from this parent and then from any other parent. This lets
                // the same view move to a new activity when the posted runnable retries on a
                // different one.
                parentViewGroup.removeView(inAppMessageView);
                if (CommonUtils.notNull(inAppMessageView.getParent())) {
                    AbxLog.d("view's parent is removed. because view already has a parent.", true);
                    ((ViewGroup) inAppMessageView.getParent()).removeView(inAppMessageView);
                }

                // If detaching did not work, the add is abandoned, because addView would throw on
                // a view that still has a parent.
                if (CommonUtils.notNull(inAppMessageView.getParent())) {
                    AbxLog.d("view already has a parent", true);
                    InAppMessageManager.SingletonHolder.INSTANCE.isBusy.set(false);
                    break;
                }

                InAppMessageManager manager = InAppMessageManager.SingletonHolder.INSTANCE;
                // Only one message is shown at a time. If another is already up, this one is
                // dropped and only the busy flag is released.
                if(manager.isShown.get()){
                    AbxLog.d("InAppMessage is already shown", true);
                    manager.isBusy.set(false);
                    break;
                }

                // Added invisible; the posted runnable makes it visible only after the activity
                // check, focus and resize.
                inAppMessageView.setVisibility(View.INVISIBLE);
                parentViewGroup.addView(inAppMessageView, getLayoutParams());
                // post queues the work on the UI thread after the current pass, so the activity
                // check and the container heights read in resizeContentSize happen after the add.
                parentViewGroup.post(new Runnable() {
                    @Override
                    public void run() {
                        AbxLog.d("add view: "
                                + inAppMessageView + "\nfrom parent: "
                                + parentViewGroup + "\n" + activity, true
                        );
                        InAppMessageManager manager = InAppMessageManager.SingletonHolder.INSTANCE;
                        // The activity may have changed between the add and this runnable, for
                        // example if the user navigated away in between.
                        Activity currentActivity = manager.getCurrentActivity();
                        // With no current activity the view is taken back out and both flags are
                        // reset, so nothing stays half shown.
                        if (currentActivity == null) {
                            AbxLog.d("InAppMessage currentActivity is null", true);
                            ((ViewGroup) inAppMessageView.getParent()).removeView(inAppMessageView);
                            manager.isBusy.set(false);
                            manager.setShown(false);
                        } else if (currentActivity != activity) {
                            // Retry only once: the recursive call passes isRetry true, so a second
                            // activity switch is not followed; the view is then undone.
                            if (isRetry == false) {
                                AbxLog.d("InAppMessage currentActivity is not matched", true);
                                // Starts the whole show sequence again on the activity that is now
                                // current. addInAppMessageViewToViewGroup then detaches the view
                                // from the old activity's parent.
                                showInAppMessage(currentActivity, inAppMessage, isPortrait, true);
                            } else {
                                ((ViewGroup) inAppMessageView.getParent()).removeView(inAppMessageView);
                                manager.isBusy.set(false);
                            }
                        } else {
                            // From here on, the activity that received the view is the one in
                            // front, so it is completed.
                            inAppMessageView.invalidate();

                            // Asks the parent to dispatch window insets again so the new child
                            // gets them: requestApplyInsets on API 20 and up,
                            // requestFitSystemWindows on API 16 to 19, nothing below.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                                parentViewGroup.requestApplyInsets();
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                parentViewGroup.requestFitSystemWindows();
                            }

                            // An InsetsHandler with no overrides, wrapped in InsetsListenerAdapter
                            // and installed only on API 21 and up, where
                            // setOnApplyWindowInsetsListener exists.
                            InsetsHandler insetsHandler = new InsetsHandler() {
                            };
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                parentViewGroup.setOnApplyWindowInsetsListener(
                                        new InsetsListenerAdapter(insetsHandler));
                            }

                            // Focus follows this presenter's own message type, while the resize
                            // uses the message passed into this call.
                            InAppMessagePresenter.this.focusAndAdjustBehavior(activity, InAppMessagePresenter.this.inAppMessage.getType(), inAppMessageView);
                            InAppMessagePresenter.this.resizeContentSize(activity, inAppMessageView, inAppMessage, isPortrait);

                            // Layout is requested after the resize has changed the params, and
                            // only then is the view shown.
                            inAppMessageView.requestLayout();
                            inAppMessageView.setVisibility(View.VISIBLE);

                            // This is the only path that sets isShown to true, and only after the
                            // view is visible.
                            manager.isBusy.set(false);
                            manager.setShown(true);
                        }
                    }
                });
            } catch (Exception e) {
                // Any exception during detach, add or post releases isBusy so the manager can try
                // again.
                AbxLog.e("addInAppMessageViewToViewGroup failed. ", e, true);
                InAppMessageManager.SingletonHolder.INSTANCE.isBusy.set(false);
            }
        } while (false);
    }

    /**
     * Resets the manager flags at once, then removes the view on the UI thread and, if removal
     * worked, restores the focus and keyboard state saved when the message was shown. A null
     * activity or view only releases isBusy.
     */
    public void closeView(final Activity activity) {
        AbxLog.d("closeInAppMessageView", true);
        do {
            if (CommonUtils.isNull(activity)) {
                AbxLog.d("activity is null", true);
                InAppMessageManager.SingletonHolder.INSTANCE.isBusy.set(false);
                break;
            }

            if (CommonUtils.isNull(inAppMessageView)) {
                AbxLog.d("view is null", true);
                InAppMessageManager.SingletonHolder.INSTANCE.isBusy.set(false);
                break;
            }
            InAppMessageManager manager = InAppMessageManager.SingletonHolder.INSTANCE;
            // Flags are cleared before the removal runs, so the manager can accept the next
            // message while removal is still queued.
            manager.setShown(false);
            manager.isBusy.set(false);
            manager.isClosing.set(false);
            // runOnUiThread runs the removal at once when already on the UI thread and posts it
            // otherwise, because views may only be changed on that thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean removeResult = removeViewFromParent(activity, inAppMessageView);
                    if (removeResult) {
                        // Focus is returned only when the view was really removed from the content
                        // parent.
                        if (CommonUtils.notNull(previouslyFocusedView)) {
                            AbxLog.d("Returning focus to previouslyFocusedView. View: " + previouslyFocusedView, true);
                            previouslyFocusedView.requestFocus();
                            // keyboardPending is true only when hideKeyboard reported that it
                            // actually hid the keyboard, so a keyboard the user never had open is
                            // not shown.
                            if (keyboardPending) {
                                InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                //noinspection ConstantConditions
                                im.showSoftInput(previouslyFocusedView, InputMethodManager.SHOW_IMPLICIT);
                                keyboardPending = false;
                            }
                        }
                    }
                    // Flags are cleared again once removal has run.
                    InAppMessageManager manager = InAppMessageManager.SingletonHolder.INSTANCE;
                    manager.setShown(false);
                    manager.isBusy.set(false);
                }
            });

        } while (false);
    }
    //endregion

    //region focus
    private void focusAndAdjustBehavior(@NonNull final Activity activity, @Nullable final String inAppMessageType, @NonNull final View contentView) {
        // A null type and sticky_banner only take focus. modal and full_screen also hide the
        // keyboard because they cover the screen. Any other type gets neither.
        if (CommonUtils.isNull(inAppMessageType)) {
            focusView(contentView);
        } else {
            switch (inAppMessageType) {
                case "modal":
                case "full_screen":
                    focusView(contentView);
                    hideKeyboard(activity);
                    break;
                case "sticky_banner":
                    focusView(contentView);
                    break;
            }
        }
    }

    /**
     * setFocusableInTouchMode is needed first because requestFocus does not take effect on a view
     * that is not focusable in touch mode. A failure is only logged.
     */
    public final void focusView(@NonNull final View view) {
        try {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        } catch (Exception e) {
            AbxLog.e("Caught exception while setting view to focusable in touch mode and requesting focus.", e, true);
        }
    }
    //endregion

    //region resize
    private void resizeContentSize(@NonNull final Activity activity, @NonNull final View contentView, @NonNull final DfnInAppMessage inAppMessage, final boolean isPortrait) {
        // Portrait bases the size on 85% of screen width and landscape on 85% of screen height.
        // Example: portrait width 1080 gives 918 px width and a 1377 px cap. Content of 800 is at
        // or under 918, so the text area becomes 918. Content of 1500 is over 1377, so both modal
        // and text area become 1377. Anything in between is left as laid out.
        AbxLog.i("resizeContentSize", true);
        do {
            String inAppMessageType = inAppMessage.getType();
            // Only "modal" is resized; other types, and a null type, pass through unchanged.
            if (CommonUtils.isNull(inAppMessageType)) {
                break;
            }
            switch (inAppMessageType) {
                case "modal":
                    final RelativeLayout inAppMessageViewModal = contentView.findViewById(R.id.com_selvedex_inappmessage_modal);
                    final RelativeLayout modalTextLayoutContainer = contentView.findViewById(R.id.com_adbirx_inappmessage_modal_text_and_button_layout);
                    final FrameLayout modalButtonContainerView = contentView.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout);
                    if (isPortrait) {
                        Resources res = activity.getResources();
                        DisplayMetrics displayMetrics = res.getDisplayMetrics();
                        int screenWidthPx = displayMetrics.widthPixels;
                        // Despite the name, this value is applied both as the modal width and as
                        // the lower height bound.
                        final int minimumHeightPx = (int) (screenWidthPx * .85);
                        inAppMessageViewModal.getLayoutParams().width = minimumHeightPx;

                        if ("image_and_text".equals(inAppMessage.getLayout())) {
                            final LinearLayout modalScrollableContainer = contentView.findViewById(R.id.com_adbirx_inappmessage_modal_scrollable_container);
                            final int scrollableContainerHeight = modalScrollableContainer.getHeight();
                            AbxLog.d("isShorterThanMinimumHeight. min: " + minimumHeightPx + " contents: " + scrollableContainerHeight, true);
                            if (isShorterThanMinimumHeight(minimumHeightPx, scrollableContainerHeight)) {
                                modalTextLayoutContainer.getLayoutParams().height = minimumHeightPx;
                                // For short image_and_text content the button area is pinned to
                                // the bottom of the 918-style minimum-height container instead of
                                // sitting right under the text.
                                RelativeLayout.LayoutParams modalButtonContainerViewLayoutParams = (RelativeLayout.LayoutParams) modalButtonContainerView.getLayoutParams();
                                modalButtonContainerViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                // A BELOW rule with anchor 0 clears the earlier anchor, which
                                // would otherwise conflict with ALIGN_PARENT_BOTTOM.
                                modalButtonContainerViewLayoutParams.addRule(RelativeLayout.BELOW, 0);
                                modalButtonContainerViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                                modalButtonContainerViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                                modalButtonContainerView.setLayoutParams(modalButtonContainerViewLayoutParams);
                                modalButtonContainerView.requestLayout();
                            } else {
                                int maximumHeightPx = (int) (minimumHeightPx * 1.5);
                                AbxLog.d("isLargerThanMaximumHeight. max: " + maximumHeightPx + " contents: " + scrollableContainerHeight, true);
                                if (isLargerThanMaximumHeight(maximumHeightPx, scrollableContainerHeight)) {
                                    inAppMessageViewModal.getLayoutParams().height = maximumHeightPx;
                                    modalTextLayoutContainer.getLayoutParams().height = maximumHeightPx;
                                }
                            }
                        } else if ("text".equals(inAppMessage.getLayout())) {
                            final LinearLayout modalScrollableContainer = contentView.findViewById(R.id.com_adbirx_inappmessage_modal_scrollable_container);
                            final int scrollableContainerHeight = modalScrollableContainer.getHeight();
                            AbxLog.d("isShorterThanMinimumHeight. min: " + minimumHeightPx + " contents: " + scrollableContainerHeight, true);
                            if (isShorterThanMinimumHeight(minimumHeightPx, scrollableContainerHeight)) {
                                modalTextLayoutContainer.getLayoutParams().height = minimumHeightPx;
                                // For short text the scroll view is stretched to fill the raised
                                // text container, and its content is centered so the text sits in
                                // the middle rather than at the top.
                                final ScrollView modalNestedScrollview = contentView.findViewById(R.id.com_selvedex_inappmessage_modal_scrollview);
                                RelativeLayout.LayoutParams scrollViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                modalNestedScrollview.setLayoutParams(scrollViewLayoutParams);
                                modalNestedScrollview.requestLayout();

                                final LinearLayout scrollableContainer = contentView.findViewById(R.id.com_adbirx_inappmessage_modal_scrollable_container);
                                final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) scrollableContainer.getLayoutParams();
                                layoutParams.gravity = Gravity.CENTER;
                                scrollableContainer.setGravity(Gravity.CENTER);
                                scrollableContainer.requestLayout();
                            } else {
                                int maximumHeightPx = (int) (minimumHeightPx * 1.5);
                                AbxLog.d("isLargerThanMaximumHeight. max: " + maximumHeightPx + " contents: " + scrollableContainerHeight, true);
                                if (isLargerThanMaximumHeight(maximumHeightPx, scrollableContainerHeight)) {
                                    inAppMessageViewModal.getLayoutParams().height = maximumHeightPx;
                                    modalTextLayoutContainer.getLayoutParams().height = maximumHeightPx;
                                }
                            }
                        }
                    } else {
                        Resources res = activity.getResources();
                        DisplayMetrics displayMetrics = res.getDisplayMetrics();
                        int screenHeightPx = displayMetrics.heightPixels;
                        // Example: landscape height 1080 gives 918, used as the modal height and
                        // text-area height, and for image_and_text and text also as the width.
                        final int minimumHeightPx = (int) (screenHeightPx * .85);
                        inAppMessageViewModal.getLayoutParams().height = minimumHeightPx;
                        modalTextLayoutContainer.getLayoutParams().height = minimumHeightPx;
                        if ("image_and_text".equals(inAppMessage.getLayout())) {
                            inAppMessageViewModal.getLayoutParams().width = minimumHeightPx;
                        } else if ("text".equals(inAppMessage.getLayout())) {
                            inAppMessageViewModal.getLayoutParams().width = minimumHeightPx;
                            final LinearLayout modalScrollableContainer = contentView.findViewById(R.id.com_adbirx_inappmessage_modal_scrollable_container);
                            final int scrollableContainerHeight = modalScrollableContainer.getHeight();
                            AbxLog.d("isShorterThanMinimumHeight. min: " + minimumHeightPx + " contents: " + scrollableContainerHeight, true);
                            if (isShorterThanMinimumHeight(minimumHeightPx, scrollableContainerHeight)) {
                                final LinearLayout scrollableContainer = contentView.findViewById(R.id.com_adbirx_inappmessage_modal_scrollable_container);
                                final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) scrollableContainer.getLayoutParams();
                                layoutParams.gravity = Gravity.CENTER;
                                scrollableContainer.setGravity(Gravity.CENTER);
                                scrollableContainer.requestLayout();
                            }
                        } else {
                            // Other landscape layouts keep the image's aspect ratio. The float
                            // cast avoids integer division. Example: a 1600x900 image gives about
                            // 1.78, and 1.78 × 918 is about 1632 px wide.
                            final float landscapeImageRatio = (float) inAppMessage.getLandScapeImage().getWidth() / inAppMessage.getLandScapeImage().getHeight();
                            final int resizeWidth = (int) (landscapeImageRatio * minimumHeightPx);
                            inAppMessageViewModal.getLayoutParams().width = resizeWidth;
                        }
                    }
                    // Params were changed in place, so a new layout is requested for them to take
                    // effect.
                    inAppMessageViewModal.requestLayout();
                    modalTextLayoutContainer.requestLayout();
                    break;
            }
        } while (false);
    }

    /**
     * Inclusive: content exactly equal to the minimum, for example 918 and 918, still counts as
     * short.
     */
    public final boolean isShorterThanMinimumHeight(int minimum, int actual) {
        return minimum >= actual;
    }

    /**
     * Strict: content equal to the maximum is not capped.
     */
    private boolean isLargerThanMaximumHeight(int maximum, int actual) {
        return maximum < actual;
    }
    //endregion

    //region hide keyboard
    public final void hideKeyboard(@NonNull final Activity activity) {
        // Without the previously focused view there is no window token to hide the keyboard from,
        // so nothing is done.
        if (previouslyFocusedView == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // There is no Handler, so the result arrives on a binder thread. Only a keyboard that this
        // call hid is marked for reopening in closeView.
        imm.hideSoftInputFromWindow(previouslyFocusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, new ResultReceiver(null) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == InputMethodManager.RESULT_HIDDEN) {
                    keyboardPending = true;
                }
            }
        });
    }
    //endregion

    //region remove
    public final boolean removeViewFromParent(@NonNull final Activity activity, @NonNull final View view) {
        // Looks up the content view of the given activity again rather than using the view's
        // current parent. It returns false when that lookup fails or removeView throws
        // IllegalStateException, and true otherwise.
        ViewGroup parentView = getParentViewGroup(activity);
        if (CommonUtils.isNull(parentView)) {
            AbxLog.d("parentView is null", true);
            return false;
        }

        try {
            parentView.removeView(view);
            AbxLog.d("Removed view: " + view + "\nfrom parent: " + parentView + "\n" + activity, true);
            return true;
        } catch (IllegalStateException e) {
            AbxLog.e(e, true);
            return false;
        }
    }

    /**
     * Returns the android.R.id.content group under the activity's decor view. It returns null if
     * the window or decor view is missing. The do/while(false) lets each check break to that null.
     */
    public final ViewGroup getParentViewGroup(final Activity activity) {
        ViewGroup parentViewGroup = null;
        do {
            Window parentWindow = activity.getWindow();
            if (CommonUtils.isNull(parentWindow)) {
                AbxLog.d("parentWindow is null", true);
                break;
            }

            View parentDecorView = parentWindow.getDecorView();
            if (CommonUtils.isNull(parentDecorView)) {
                AbxLog.d("parentDecorView is null", true);
                break;
            }

            parentViewGroup = parentDecorView.findViewById(android.R.id.content);
        } while (false);
        return parentViewGroup;
    }
    //endregion

    //region binding
    public void bindListener() {
        // Passes the presenter's listener to the view. This must be called after inAppMessageView
        // is assigned; otherwise it only logs.
        do {
            if (CommonUtils.isNull(inAppMessageView)) {
                AbxLog.d("setInAppMessageViewListener contentView is null", true);
                break;
            }

            inAppMessageView.setInAppMessageViewListener(listener);
        } while (false);
    }
    //endregion

}
