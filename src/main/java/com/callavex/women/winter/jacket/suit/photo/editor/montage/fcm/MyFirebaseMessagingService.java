/*
 * Shows a system notification for each incoming message that carries a notification payload, and
 * does nothing for other messages. onMessageReceived passes the body and title to
 * showNotification. On Android O and later, showNotification first registers channel "channel01".
 * It then posts the result of buildNotification under a time-based id. Tapping the notification
 * opens WwjPostActivity. Any exception thrown while handling a message is swallowed, so a failure
 * only means no notification appears.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities.WwjPostActivity;

/**
 * Turns each incoming message whose getNotification() is non-null into a notification. Nothing else is handled.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Token updates are received but ignored: nothing is stored or sent anywhere.
     */
    @Override
    public void onNewToken(@NonNull String token) {}

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        try {
            Log.d("onMessageReceived", "onMessageReceived: "+ remoteMessage);
            // Data-only messages return null here and produce no notification.
            if (remoteMessage.getNotification() != null) {
                showNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle()
                );
            }
        } catch (Exception ignored) {
        }
    }

    private Notification buildNotification(String body, String title) {
        // The tap intent uses request code 0 with FLAG_ONE_SHOT, so the PendingIntent can be sent
        // only once. FLAG_IMMUTABLE stops other apps from changing the wrapped intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                WwjPostActivity.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // The channel id passed here must match the channel that showNotification creates, or the
        // notification cannot be shown on Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel01")
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setPriority(4)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(body)
                .setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("channel01");
        }
        return builder.build();
    }

    private void showNotification(String body, String title) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);

            // This runs on every message. Creating a channel whose id already exists does not
            // reset importance the user has changed.
            NotificationChannel mChannel = new NotificationChannel("channel01", name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Time-based id so that each notification gets its own slot
        long id = (System.currentTimeMillis() / 1000) % Integer.MAX_VALUE;
        // Ids are whole seconds, so two messages in the same second share an id and the later one
        // replaces the earlier. For example, 5,200 ms and 5,900 ms both give id 5.
        if (notificationManager != null) {
            notificationManager.notify((int) id, buildNotification(body, title));
        }
    }
}
