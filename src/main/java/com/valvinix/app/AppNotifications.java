/*
 * Creates one high-importance alert channel, checks and requests notification permission, and
 * posts notifications that open MainActivity at an in-app path. show calls ensureChannel and
 * areEnabled itself, so callers need no setup order. The tap intent carries the path in
 * EXTRA_OPEN_PATH and, when the deep-link scheme resource is non-empty, also as a data URI. A
 * notification is keyed by a hash of the client id, so reposting with the same id replaces the
 * earlier one.
 */
package com.valvinix.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public final class AppNotifications {
  /**
   * The channel is created once and then returned early, so later edits to its name or importance
   * here do not reach existing installs.
   */
  public static final String CHANNEL_ID = "valvinix_alerts";
  public static final String EXTRA_OPEN_PATH = "valvinix_open_path";
  /**
   * The result of this request arrives in the activity's onRequestPermissionsResult under this
   * code.
   */
  public static final int PERMISSION_REQUEST = 2101;
  private static final String TAG = "ZarviceNotif";

  private AppNotifications() {}

  public static void ensureChannel(Context context) {
    // Channels exist only from O; earlier versions use the builder's priority instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
    if (existing != null) return;
    NotificationChannel channel =
        new NotificationChannel(
            CHANNEL_ID,
            "Zarvice alerts",
            NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Job matches, messages, and status updates");
    channel.enableVibration(true);
    nm.createNotificationChannel(channel);
  }

  /**
   * Both the app-level notification switch and, from 13 on, the POST_NOTIFICATIONS runtime
   * permission must allow posting.
   */
  public static boolean areEnabled(Context context) {
    NotificationManagerCompat mgr = NotificationManagerCompat.from(context);
    if (!mgr.areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
    return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED;
  }

  public static void requestPermission(Activity activity) {
    ensureChannel(activity);
    // Below 13 there is no runtime permission to ask for; the user can only use the system switch.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    if (areEnabled(activity)) return;
    activity.requestPermissions(
        new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
  }

  public static void show(
      Context context,
      String clientId,
      String title,
      String body,
      String openPath) {
    ensureChannel(context);
    if (!areEnabled(context)) {
      Log.w(TAG, "notifications disabled — skip show");
      return;
    }

    // A blank or null title falls back to a fixed default, and a null body becomes empty.
    String safeTitle = (title == null || title.trim().isEmpty()) ? "Zarvice" : title.trim();
    String safeBody = body == null ? "" : body.trim();
    String path = sanitizePath(openPath);

    Intent open = new Intent(context, MainActivity.class);
    open.setAction(Intent.ACTION_VIEW);
    open.putExtra(EXTRA_OPEN_PATH, path);
    // With CLEAR_TOP and SINGLE_TOP, a running MainActivity at the top receives the intent through
    // onNewIntent instead of a new instance being created.
    open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    try {
      String scheme = context.getResources().getString(R.string.deep_link_scheme);
      if (scheme != null && !scheme.isEmpty()) {
        open.setData(Uri.parse(scheme + "://open" + path));
      }
    } catch (Exception ignored) {}

    // The same number serves as the PendingIntent request code and the notification id, so
    // FLAG_UPDATE_CURRENT refreshes the extras for a repeated id. A null clientId falls back to
    // the title.
    int stableId = Math.abs((clientId != null ? clientId : safeTitle).hashCode());
    PendingIntent pi =
        PendingIntent.getActivity(
            context,
            stableId,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(safeTitle)
            .setContentText(safeBody)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(safeBody))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi);

    try {
      NotificationManagerCompat.from(context).notify(stableId, builder.build());
    } catch (SecurityException e) {
      // Permission can be revoked between the areEnabled check and notify; the post is then
      // dropped and only logged.
      Log.e(TAG, "notify failed", e);
    }
  }

  /** Normalizes to an in-app path starting with "/"; anything with a scheme falls back to "/". */
  private static String sanitizePath(String openPath) {
    if (openPath == null || openPath.trim().isEmpty()) return "/";
    String path = openPath.trim();
    if (!path.startsWith("/")) path = "/" + path;
    if (path.contains("://")) return "/";
    return path;
  }
}
