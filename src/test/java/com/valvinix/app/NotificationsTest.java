/*
 * Tests native notifications. Posting needs POST_NOTIFICATIONS, and the same id replaces an
 * earlier notification. Tapping one carries the open path both as an extra and as a deep link,
 * which a relaunch turns into the loaded page. Blank titles and paths with a scheme fall back to
 * safe defaults.
 */
package com.valvinix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

public class NotificationsTest extends AppTest {
    private List<Notification> posted() {
        // Reads every notification currently posted through the shadow manager, so replacements
        // show as a single entry.
        ShadowNotificationManager nm = shadowOf(
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        return nm.getAllNotifications();
    }

    private void grant() {
        // Grants at application level, which the app's permission check reads.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void grantedNotificationIsPostedAndItsTapOpensThePath() throws Exception {
        launch();
        grant();
        assertEquals(true, page("areNotificationsEnabled"));
        // Arguments are id, title, text and open path.
        page("showNotification", "msg-1", "New message", "Ana wrote", "/chat/3");

        Notification n = posted().get(0);
        assertEquals(1, posted().size());
        assertEquals("New message", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ana wrote", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AppNotifications.CHANNEL_ID, n.getChannelId());
        assertEquals(R.drawable.ic_stat_notify, n.getSmallIcon().getResId());
        // getSavedIntent reads the intent wrapped in the PendingIntent, that is, what a tap would
        // start.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("/chat/3", tap.getStringExtra(AppNotifications.EXTRA_OPEN_PATH));
        assertEquals("valvinix-client://open/chat/3", tap.getDataString());

        // Launching with the tap intent proves that the round trip ends at the path with
        // app=client.
        launch(tap);
        assertEquals(ORIGIN + "/chat/3?app=client", web().getLastLoadedUrl());
    }

    @Test
    public void withoutPermissionNothingIsPostedAndPermissionIsAsked() throws Exception {
        launch();
        // Without the grant, enabled is false and showNotification posts nothing.
        assertEquals(false, page("areNotificationsEnabled"));
        page("showNotification", "msg-1", "New message", "Ana wrote", "/chat/3");
        assertTrue(posted().isEmpty());

        page("requestNotificationPermission");
        // The request is for the notification permission alone.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void sameIdReplacesEarlierNotification() throws Exception {
        launch();
        grant();
        page("showNotification", "job-9", "First", "", "/jobs/9");
        // Same id, so the second call replaces the first and only the newer title remains.
        page("showNotification", "job-9", "Second", "", "/jobs/9");
        assertEquals(1, posted().size());
        assertEquals("Second", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void schemePathFallsBackToRootAndBlankTitleToDefault() throws Exception {
        launch();
        grant();
        // A whitespace title becomes the default title, and a path that carries its own scheme
        // collapses to "/".
        page("showNotification", "x", "  ", "b", "https://evil.example/x");
        Notification n = posted().get(0);
        assertEquals("Zarvice", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("/", shadowOf(n.contentIntent).getSavedIntent()
                .getStringExtra(AppNotifications.EXTRA_OPEN_PATH));
    }
}
