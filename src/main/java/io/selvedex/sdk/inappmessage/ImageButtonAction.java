/*
 * Turns a tap on an in-app message image or button into its effect. The listener first records the
 * click through the given runnable, then acts on the action type string. Types starting with
 * weblink or deeplink open the argument as a URI, and the do-not-show type hides the campaign for
 * the day. A type named close or ending in _and_close also dismisses the message. Every tap is
 * broadcast to IN_APP_MESSAGE_CLICK observers before any close is requested.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.ObserverRegistry;
import io.selvedex.sdk.domain.model.CloseReason;
import io.selvedex.sdk.ui.inappmessage.InAppMessageContext;

import java.util.HashMap;

/**
 * Actions of in-app message images and buttons.
 */
public class ImageButtonAction {

    /**
     * Records the click, does the action (web link, deeplink, "don't show me today", close) and
     * tells the app's in-app click listener.
     */
    public static class ButtonClickListener implements View.OnClickListener {
        private final String campaignId;
        private final String actionId;
        private final String actionType;
        private final String actionArg;
        private final InAppMessageViewListener listener;
        private final InAppMessageContext context;
        private final Runnable trackClick;

        public ButtonClickListener(String campaignId, String actionId, String actionType, String actionArg,
                                   InAppMessageViewListener listener, InAppMessageContext context,
                                   Runnable trackClick) {
            this.campaignId = campaignId;
            this.actionId = actionId;
            this.actionType = actionType;
            this.actionArg = actionArg;
            this.listener = listener;
            this.context = context;
            this.trackClick = trackClick;
        }

        @Override
        public void onClick(View view) {
            // Tracking runs first, so the click is counted even when no activity can open the link
            // below.
            trackClick.run();
            // A null type becomes empty so the string tests below cannot throw; it then matches no
            // action and is not a close.
            String type = actionType == null ? "" : actionType;
            // E.g. "weblink_and_close" opens the link and closes, while plain "weblink" leaves the
            // message on screen.
            boolean isClosed = "close".equals(type) || type.endsWith("_and_close");
            // The message's views are inflated by the activity's own inflater.
            Activity activity = (Activity) view.getContext();

            if (type.startsWith("weblink")) {
                openLink(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(actionArg)));
            } else if (type.startsWith("deeplink")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionArg));
                // Restricting the intent to the app's own package keeps the deeplink inside this
                // app; with no matching activity, ActivityNotFoundException is logged.
                intent.setPackage(activity.getPackageName());
                openLink(activity, intent);
            } else if ("dont_show_me_today_and_close".equals(type)) {
                // Only this exact type hides the campaign, and its _and_close suffix also makes it
                // a close.
                context.hideForToday(campaignId);
            }

            // Observers get the raw actionType, which may be null, not the normalized type.
            HashMap<String, Object> click = new HashMap<>();
            click.put("actionId", actionId);
            click.put("actionType", actionType);
            click.put("actionArg", actionArg);
            click.put("isClosed", isClosed);
            ObserverRegistry.IN_APP_MESSAGE_CLICK.notify(click);

            if (isClosed) {
                listener.onClose(activity, CloseReason.ON_CLICK_FROM_ACTION);
            }
        }

        /**
         * A link with no activity to handle it is logged, not thrown, so the click notification
         * and close still run.
         */
        private static void openLink(Activity activity, Intent intent) {
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AbxLog.w(e, true);
            }
        }
    }
}
