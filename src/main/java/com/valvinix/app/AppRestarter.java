/*
 * Relaunches the app after a self-update and builds the PendingIntent that a PackageInstaller
 * session uses to report its status. restartLater posts restart on the main looper after a delay.
 * RELAUNCHED lets only the first successful request in the process start the app, and a failure
 * resets it so a retry can succeed.
 */
package com.valvinix.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Relaunches the app after an update install.
 */
final class AppRestarter {
  private static final String TAG = "ZarviceRestart";
  private static final AtomicBoolean RELAUNCHED = new AtomicBoolean(false);

  private AppRestarter() {}

  static void restart(Context context) {
    if (context == null) return;
    if (!RELAUNCHED.compareAndSet(false, true)) {
      Log.i(TAG, "relaunch already requested — skip");
      return;
    }
    try {
      PackageManager pm = context.getPackageManager();
      Intent launch =
          pm.getLaunchIntentForPackage(context.getPackageName());
      // Without a launch intent from the package manager, an explicit launcher intent for
      // MainActivity is built.
      if (launch == null) {
        launch = new Intent(context, MainActivity.class);
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
      }
      // NEW_TASK is needed because the context here is the application context, not an activity.
      launch.addFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TOP
              | Intent.FLAG_ACTIVITY_SINGLE_TOP
              | Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(launch);
      Log.i(TAG, "App relaunch requested after update");
    } catch (Exception e) {
      RELAUNCHED.set(false);
      Log.e(TAG, "restart failed", e);
    }
  }

  static void restartLater(Context context, long delayMs) {
    if (context == null) return;
    // The application context keeps the delayed callback from holding on to an activity.
    final Context appContext = context.getApplicationContext();
    new Handler(Looper.getMainLooper())
        .postDelayed(() -> restart(appContext), Math.max(0, delayMs));
  }

  static PendingIntent installStatusPendingIntent(Context context, int sessionId) {
    Intent intent = new Intent(context, InstallResultReceiver.class);
    intent.setAction(InstallResultReceiver.ACTION_INSTALL_STATUS);
    // setPackage limits the broadcast to this app's receiver.
    intent.setPackage(context.getPackageName());
    intent.putExtra(android.content.pm.PackageInstaller.EXTRA_SESSION_ID, sessionId);
    // The system fills status extras into this intent, which needs it mutable; from S that must be
    // requested with FLAG_MUTABLE. Using sessionId as the request code gives each session its own
    // PendingIntent.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      flags |= PendingIntent.FLAG_MUTABLE;
    }
    return PendingIntent.getBroadcast(context, sessionId, intent, flags);
  }
}
