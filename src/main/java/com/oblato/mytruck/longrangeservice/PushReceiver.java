/*
 * Handles incoming cloud messaging broadcasts. Send errors and deleted-message notices are only
 * logged. Any other message is either rebroadcast inside the app or shown as a system
 * notification, depending on whether MyTruckActivity is the top activity of the topmost task.
 * onReceive stores the context in a field that sendNotification then uses, so sendNotification
 * depends on onReceive having run first.
 */
package com.oblato.mytruck.longrangeservice;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.oblato.mytruck.MyTruckActivity;
import com.oblato.mytruck.R;

import java.util.List;

public class PushReceiver extends BroadcastReceiver {
    static final String TAG = "PushReceiver";
    public static final String INTENT_ACTION_PUSH_RECEIVED = "com.oblato.mytruck.longrangeservice.PUSH_RECEIVED";

    private NotificationManager mNotificationManager;
    /**
     * Context of the latest broadcast, set near the start of onReceive.
     */
    Context ctx;
    /**
     * Every notification uses this id, so a new push replaces the one still shown.
     */
    protected static int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Push onReceive:" + intent);
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        ctx = context;
        // Any type other than a send error or a deleted notice is handled as a message.
        String messageType = gcm.getMessageType(intent);
        Bundle extras = intent.getExtras();

        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            Log.e(TAG, "Push send error:" + extras.toString());
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            Log.e(TAG, "Deleted messages on server: " + extras.toString());
            // If it's a regular GCM message, do some work.
        } else {
            // If the app is currently in the foreground, don't post a notification, broadcast the push instead.
            // Otherwise, this notification will linger around even if the app is running.

            ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the top task is inspected. The app counts as running only when MyTruckActivity
            // is that task's top activity; with no task listed, it is not running.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            ComponentName componentInfo = tasks.isEmpty() ? null : tasks.get(0).topActivity;

            // Compares the full component, package and class, so another activity of this app on
            // top counts as not running.
            boolean running = new ComponentName(ctx, MyTruckActivity.class).equals(componentInfo);

            if (running) {
                Log.d(TAG, "Not showing system notification as app is running");

                Intent intentReceivedPush = new Intent(INTENT_ACTION_PUSH_RECEIVED);
                // The push payload is copied unchanged, so in-app receivers read the same extras
                // the notification path uses.
                intentReceivedPush.putExtras(extras);

                // Sticky, so a receiver registered after this broadcast still gets the last push.
                context.sendStickyBroadcast(intentReceivedPush);
                // Returning here skips setResultCode, which is reached only on the logging and
                // notification paths.
                return;
            } else {
                sendNotification(extras);
            }
        }
        setResultCode(Activity.RESULT_OK);
    }

    private void sendNotification(Bundle extras) {
        Log.i(TAG, "Received push:" + extras.toString());
        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // The alert extra serves as both the collapsed text and the expanded big text; it may be
        // null.
        String message = extras.getString("alert");
        // Tapping the notification opens MyTruckActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, MyTruckActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setSmallIcon(R.drawable.lollipop_icon)
                        .setContentTitle(ctx.getResources().getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message);

        Uri sound;
        // Sound, vibration and lights all start from the system defaults.
        int defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;

        String soundString = extras.getString("sound");

        // Only two sound names map to bundled raw resources; any other or missing value keeps the
        // default sound.
        if ("critical.wav".equals(soundString))
            sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + ctx.getPackageName() + "/" + R.raw.critical);
        else if ("negativefeedback.wav".equals(soundString))
            sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + ctx.getPackageName() + "/" + R.raw.negativefeedback);
        else
            sound = null;

        if (sound != null) {
            // DEFAULT_SOUND is cleared because the default flag would otherwise take precedence
            // over the custom sound.
            defaults &= ~Notification.DEFAULT_SOUND;
            mBuilder.setSound(sound);
        }

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setDefaults(defaults);
        // Tapping the notification also dismisses it.
        mBuilder.setAutoCancel(true);

        Notification notification = mBuilder.build();

        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
}
