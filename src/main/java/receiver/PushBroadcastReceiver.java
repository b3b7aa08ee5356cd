/*
 * Turns one received push intent into a posted notification. It checks with the registered push
 * manager that pushes may be shown, parses the id and drops duplicates before any UI work, so a
 * rejected push changes no channel or notification. It then builds the notification from stored
 * settings and data, posts it and records the show.
 */
package receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.AppComponentsImpl;
import io.selvedex.sdk.disabled.PushManager;
import io.selvedex.sdk.pushevents.PushEventManager;
import io.selvedex.sdk.pushevents.PushSubscriptionRegistry;
import io.selvedex.sdk.storage.DataRegistryKey;

/**
 * Shows a push whose data arrives as the extras of the intent PushManager.onMessageReceived sends
 * with the FCM receive action. Data keys: "notificationId" (int, required), "title", "body",
 * "deeplink" (opened on tap).
 */
public class PushBroadcastReceiver extends BroadcastReceiver {

    public static final String CHANNEL_ID = "selvedex_push";

    @Override
    public void onReceive(Context context, Intent intent) {
        PushManager pushManager = PushSubscriptionRegistry.getInstance().pushManager;
        Bundle data = intent.getExtras();
        if (!pushManager.canShowPush()) return;

        int notificationId;
        try {
            // A missing id gives parseInt(null), and text such as "12a" also fails; both throw
            // NumberFormatException, and the push is dropped with a warning.
            notificationId = Integer.parseInt(data.getString("notificationId"));
        } catch (Exception e) {
            AbxLog.w("push without a valid notificationId: " + data.getString("notificationId"), true);
            return;
        }
        if (pushManager.isDuplicateNotification(notificationId)) return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 a notification without a channel is not shown; creating a channel that
            // already exists leaves its user-set importance unchanged.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        AppComponentsImpl components = (AppComponentsImpl) pushManager.components;
        // An app with no icon reports 0, which a notification cannot use, so the system's default
        // app icon is used instead.
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.sym_def_app_icon;
        // Priority and visibility are stored as longs, since DataRegistry writes every number with
        // putLong, and are cast back to int; unset keys give the compat defaults.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(data.getString("title"))
                .setContentText(data.getString("body"))
                .setAutoCancel(true)
                .setPriority((int) components.dataRegistry.get(DataRegistryKey.LONG_PUSH_DB_PRIORITY, (long) NotificationCompat.PRIORITY_DEFAULT))
                .setVisibility((int) components.dataRegistry.get(DataRegistryKey.LONG_PUSH_DB_VISIBILITY, (long) NotificationCompat.VISIBILITY_PRIVATE));
        PushEventManager pushEventManager = components.pushEventManager;
        Integer color = pushEventManager.colorFor(data);
        if (color != null) builder.setColor(color);

        String deeplink = data.getString("deeplink");
        // With a deeplink, the VIEW intent is limited to this package, so only this app's
        // activities can receive it; without one, the app's launch intent is used.
        Intent open = deeplink != null
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).setPackage(context.getPackageName())
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The push data is copied onto the opened intent, so the activity that opens can read the
        // same keys.
        open.putExtras(data);
        // The notification id is the request code, so each notification keeps its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras when an id repeats.
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Posting with an id that is already shown replaces that notification.
        manager.notify(notificationId, builder.build());
        pushEventManager.onPushShown(notificationId, System.currentTimeMillis());
    }
}
