/*
 * Maps WebView capture requests and app features to Android runtime permissions, explains them in
 * a non-cancelable dialog, and requests only the ones not yet granted. ensure stores the callback
 * and request code in static fields when Continue is tapped. The activity must forward
 * onRequestPermissionsResult here to deliver the result and clear that state. The callback gets
 * true at once when nothing is missing and false when the user picks "not now".
 */
package com.valvinix.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Ask for Android runtime permissions just before the WebView needs them, with
 * a plain explanation.
 */
public final class AppPermissions {
  public static final int REQ_WEB_MEDIA = 2201;
  public static final int REQ_LOCATION = 2202;
  public static final int REQ_FILE_CAPTURE = 2203;

  /**
   * Holds at most one outstanding request, set on Continue and cleared when the result with the
   * matching code arrives.
   */
  private static ResultCallback pendingCallback;
  /**
   * -1 means nothing is pending; the REQ codes are positive, so they never match it.
   */
  private static int pendingRequestCode = -1;

  private AppPermissions() {}

  public interface ResultCallback {
    void onResult(boolean granted);
  }

  public static boolean has(Activity activity, String permission) {
    return ContextCompat.checkSelfPermission(activity, permission)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * An empty array returns true.
   */
  public static boolean hasAll(Activity activity, String[] permissions) {
    for (String p : permissions) {
      if (!has(activity, p)) return false;
    }
    return true;
  }

  public static String[] forWebResources(String[] resources) {
    // LinkedHashSet keeps first-seen order and drops repeats, so {VIDEO, AUDIO, VIDEO} gives
    // {CAMERA, RECORD_AUDIO}. Other resource kinds add nothing, and a null array gives an empty
    // result.
    Set<String> needed = new LinkedHashSet<>();
    if (resources == null) return new String[0];
    for (String r : resources) {
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
        needed.add(Manifest.permission.RECORD_AUDIO);
      } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
        needed.add(Manifest.permission.CAMERA);
      }
    }
    return needed.toArray(new String[0]);
  }

  public static String[] locationPermissions() {
    return new String[] {
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
    };
  }

  public static String[] fileCapturePermissions() {
    return new String[] {Manifest.permission.CAMERA};
  }

  /**
   * Show a pre-prompt dialog, then request permissions.
   */
  public static void ensure(
      Activity activity,
      String[] permissions,
      int requestCode,
      int titleRes,
      int messageRes,
      ResultCallback callback) {
    // A null or empty list counts as granted without showing a dialog.
    if (permissions == null || permissions.length == 0) {
      if (callback != null) callback.onResult(true);
      return;
    }
    List<String> missing = new ArrayList<>();
    for (String p : permissions) {
      if (!has(activity, p)) missing.add(p);
    }
    if (missing.isEmpty()) {
      if (callback != null) callback.onResult(true);
      return;
    }

    String[] toAsk = missing.toArray(new String[0]);
    new AlertDialog.Builder(activity)
        .setTitle(titleRes)
        .setMessage(messageRes)
        .setCancelable(false)
        .setPositiveButton(
            R.string.permission_continue,
            (d, w) -> {
              // State is stored only on Continue, so choosing "not now" leaves nothing pending.
              pendingCallback = callback;
              pendingRequestCode = requestCode;
              ActivityCompat.requestPermissions(activity, toAsk, requestCode);
            })
        .setNegativeButton(
            R.string.permission_not_now,
            (d, w) -> {
              if (callback != null) callback.onResult(false);
            })
        .show();
  }

  /** Forward from the activity's onRequestPermissionsResult. */
  public static void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults) {
    // Results for other codes, such as the notification request, are ignored and the pending state
    // is kept.
    if (requestCode != pendingRequestCode || pendingCallback == null) return;
    ResultCallback cb = pendingCallback;
    pendingCallback = null;
    pendingRequestCode = -1;
    // An empty result array, as when the request is interrupted, counts as denied, and every entry
    // must be granted. For example, {GRANTED, DENIED} gives false.
    boolean granted = grantResults != null && grantResults.length > 0;
    if (granted) {
      for (int r : grantResults) {
        if (r != PackageManager.PERMISSION_GRANTED) {
          granted = false;
          break;
        }
      }
    }
    cb.onResult(granted);
  }
}
