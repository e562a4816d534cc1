/*
 * Checks that a plain launch creates the notification channel, loads the start URL with _boot
 * digits and capacitor=1, and exposes a ZarviceApp object whose capability probes all report true
 * for the client role.
 */
package com.valvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

public class LaunchTest extends AppTest {
    @Test
    public void launchLoadsStartUrlAndAttachesZarviceApp() throws Exception {
        launch();
        NotificationManager nm =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(AppNotifications.CHANNEL_ID));
        String url = web().getLastLoadedUrl();
        assertTrue(url, url.matches(ORIGIN + "\\?_boot=\\d+&capacitor=1"));

        // getNativeInfo returns a JSON string, so it is parsed before the role is read.
        JSONObject info = new JSONObject((String) page("getNativeInfo"));
        assertEquals("client", info.getString("role"));
        assertEquals(true, page("hasNativeGoogle"));
        assertEquals(true, page("hasApkUpdater"));
        assertEquals(true, page("hasNativeNotifications"));
    }
}
