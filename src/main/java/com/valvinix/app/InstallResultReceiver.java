/*
 * Handles the status broadcasts for install sessions committed by ApkUpdater. On success it
 * restarts the app after a 2.5 second delay. When the user must confirm, it starts the system
 * confirmation screen, and any other status is only logged.
 */
package com.valvinix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/**
 * Receives OS install status for self-update sessions and restarts the app
 * after a successful install.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
  private static final String TAG = "ZarviceInstall";
  static final String ACTION_INSTALL_STATUS = "com.valvinix.app.INSTALL_STATUS";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (context == null || intent == null) return;
    if (!ACTION_INSTALL_STATUS.equals(intent.getAction())) return;

    // A missing status extra is treated as a failure.
    int status =
        intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
    Log.i(TAG, "install status=" + status + " msg=" + message);

    switch (status) {
      case PackageInstaller.STATUS_SUCCESS:
        AppRestarter.restartLater(context, 2_500L);
        break;
      case PackageInstaller.STATUS_PENDING_USER_ACTION:
        // The system supplies the confirmation activity as an intent extra. NEW_TASK is needed
        // because a receiver's context is not an activity.
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirm != null) {
          confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
            context.startActivity(confirm);
          } catch (Exception e) {
            Log.e(TAG, "could not start install confirmation", e);
          }
        }
        break;
      default:
        Log.w(TAG, "install failed: " + message);
        break;
    }
  }
}
