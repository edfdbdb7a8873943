/*
 * Feeds MyFirebaseMessagingService a notification-style RemoteMessage built from a Bundle. It then
 * checks the notification posted through Robolectric's NotificationManager shadow: its channel,
 * its title taken from the message, and a content intent that starts WwjPostActivity.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities.WwjPostActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void notificationMessagePostsANotificationThatOpensThePostsScreen() {
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.notification.title", "New posts");
        data.putString("gcm.notification.body", "See what others made");

        // setupService creates the service and runs its lifecycle before onMessageReceived is
        // called on it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification posted; if none was posted, this line fails with an index
        // error before any assertion runs.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("channel01", notification.getChannelId());
        assertEquals("New posts", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(WwjPostActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
