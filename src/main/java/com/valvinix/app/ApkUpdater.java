/*
 * Downloads an update package from a URL on one background thread, checks that it is this app
 * signed with this app's certificates, and then hands it to the system installer.
 * downloadAndInstall uses BUSY so only one run is active at a time. When install permission is
 * missing, it stores the URL in PENDING_URL and opens the settings screen, and resumePending later
 * starts that URL once permission exists. Installation first tries a PackageInstaller session,
 * whose result goes to InstallResultReceiver through AppRestarter, and falls back to a
 * FileProvider URI with ACTION_VIEW. Each stage reports to the page through dispatch as a
 * 'valvinix-apk-update' DOM event.
 */
package com.valvinix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Downloads an update APK and hands it off to the system installer
 * (PackageInstaller session, falling back to FileProvider + ACTION_VIEW).
 * Progress is surfaced to the WebView via a DOM event.
 */
final class ApkUpdater {
  private static final String TAG = "ZarviceApk";
  /**
   * One worker thread, so a queued download can never run at the same time as another.
   */
  private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
  /**
   * Set by the compareAndSet in downloadAndInstall and cleared either in the worker's finally or
   * in the permission branch, where no worker runs.
   */
  private static final AtomicBoolean BUSY = new AtomicBoolean(false);
  /**
   * Holds the URL saved while install permission was missing; it is read with getAndSet, so a
   * given saved URL is started at most once.
   */
  private static final AtomicReference<String> PENDING_URL = new AtomicReference<>(null);

  private ApkUpdater() {}

  static boolean isBusy() {
    return BUSY.get();
  }

  /** Call from onResume after user returns from unknown-sources settings. */
  static void resumePending(Activity activity, WebView webView) {
    if (activity == null) return;
    // While permission is still missing, PENDING_URL is left untouched so a later onResume can try
    // again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !activity.getPackageManager().canRequestPackageInstalls()) {
      return;
    }
    // Clearing before starting stops two quick onResume calls from both launching the same
    // download.
    String pending = PENDING_URL.getAndSet(null);
    if (pending == null || pending.isEmpty()) return;
    downloadAndInstall(activity, webView, pending);
  }

  static void downloadAndInstall(Activity activity, WebView webView, String url) {
    if (activity == null || url == null || url.trim().isEmpty()) {
      dispatch(webView, "error", 0, "missing_url");
      return;
    }
    // A second request during a run gets a "busy" event and is dropped rather than queued.
    if (!BUSY.compareAndSet(false, true)) {
      dispatch(webView, "busy", 0, null);
      return;
    }

    String apkUrl = url.trim();
    dispatch(webView, "started", 0, null);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !activity.getPackageManager().canRequestPackageInstalls()) {
      // BUSY must be cleared here because the worker's finally never runs on this path; otherwise
      // every later call would report "busy".
      BUSY.set(false);
      PENDING_URL.set(apkUrl);
      dispatch(webView, "need_permission", 0, null);
      try {
        Intent settings =
            new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(settings);
      } catch (Exception e) {
        Log.e(TAG, "open install permission settings failed", e);
      }
      return;
    }

    EXEC.execute(() -> {
          File outFile = null;
          HttpURLConnection conn = null;
          try {
            File outDir = new File(activity.getCacheDir(), "updates");
            // Throws only when the directory is absent and cannot be created; an existing
            // directory passes.
            if (!outDir.exists() && !outDir.mkdirs()) {
              throw new IllegalStateException("mkdir_failed");
            }
            // The fixed name means each download replaces the previous one. A failed delete is
            // only logged because FileOutputStream truncates the file anyway.
            outFile = new File(outDir, "valvinix-update.apk");
            if (outFile.exists() && !outFile.delete()) {
              Log.w(TAG, "could not delete old update apk");
            }

            URL u = new URL(apkUrl);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(30_000);
            conn.setReadTimeout(120_000);
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            int code = conn.getResponseCode();
            // Any non-2xx status becomes an error such as "http_404", which reaches the page as
            // the error field.
            if (code < 200 || code >= 300) {
              throw new IllegalStateException("http_" + code);
            }

            // This is -1 when the server sends no length; no progress events are then sent until
            // the final 100.
            long total = conn.getContentLengthLong();
            long downloaded = 0L;
            try (InputStream in = conn.getInputStream();
                FileOutputStream fos = new FileOutputStream(outFile)) {
              byte[] buf = new byte[8192];
              int n;
              int lastPercent = -1;
              while ((n = in.read(buf)) >= 0) {
                fos.write(buf, 0, n);
                downloaded += n;
                if (total > 0) {
                  // Capped at 99 so that 100 is reported only after verification. For example,
                  // 2_500_000 of 5_000_000 bytes gives 50 and an event, while 2_600_000 gives 52
                  // and none, because only multiples of 5 that a chunk lands on are sent.
                  int percent = (int) Math.min(99, (downloaded * 100) / total);
                  if (percent != lastPercent && percent % 5 == 0) {
                    lastPercent = percent;
                    dispatch(webView, "progress", percent, null);
                  }
                }
              }
              fos.flush();
            }

            // A body under 10_000 bytes is rejected before the archive is parsed.
            if (outFile.length() < 10_000) {
              throw new IllegalStateException("apk_too_small");
            }
            // A mismatch throws into the catch below, which deletes the file and reports the
            // message.
            verifyArchive(activity, outFile);

            dispatch(webView, "progress", 100, null);
            // True means only that a session was committed; false sends the same file through the
            // ACTION_VIEW path.
            boolean openedInstaller = installWithPackageInstaller(activity, outFile);
            if (!openedInstaller) {
              installWithActionView(activity, webView, outFile);
            } else {
              // The ACTION_VIEW path sends its own "installing" event from the UI thread once the
              // installer is launched.
              dispatch(webView, "installing", 100, null);
            }
          } catch (Exception e) {
            Log.e(TAG, "download/install failed", e);
            String msg = e.getMessage() == null ? "download_failed" : e.getMessage();
            // The exception message becomes the error field. dispatch escapes it as well, so it
            // cannot break the script string.
            dispatch(webView, "error", 0, msg.replace("\"", "'"));
            // Removes a partial or rejected package so it is never offered to an installer.
            if (outFile != null && outFile.exists()) {
              //noinspection ResultOfMethodCallIgnored
              outFile.delete();
            }
          } finally {
            if (conn != null) conn.disconnect();
            // Runs on every outcome. On the ACTION_VIEW path the launch is only posted to the UI
            // thread, so BUSY can clear before the installer opens.
            BUSY.set(false);
          }
        });
  }

  /** Requires the downloaded APK to be this app, signed with this app's certificates. */
  private static void verifyArchive(Activity activity, File apkFile) throws Exception {
    // Both branches require the archive's package name to equal this app's and throw "apk_invalid"
    // when the archive cannot be read or names another package.
    PackageManager pm = activity.getPackageManager();
    String self = activity.getPackageName();
    // From P onward, each current signer of the archive must be a certificate the installed app
    // holds. Before P, the whole signature sets must be equal.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageInfo info =
          pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
      if (info == null || !self.equals(info.packageName) || info.signingInfo == null) {
        throw new IllegalStateException("apk_invalid");
      }
      Signature[] signers = info.signingInfo.getApkContentsSigners();
      if (signers == null || signers.length == 0) {
        throw new IllegalStateException("apk_signature_mismatch");
      }
      // A single unmatched signer rejects the archive, so an archive with extra signers fails.
      for (Signature s : signers) {
        if (!pm.hasSigningCertificate(self, s.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)) {
          throw new IllegalStateException("apk_signature_mismatch");
        }
      }
    } else {
      PackageInfo info =
          pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
      if (info == null || !self.equals(info.packageName)) {
        throw new IllegalStateException("apk_invalid");
      }
      PackageInfo own = pm.getPackageInfo(self, PackageManager.GET_SIGNATURES);
      // Comparing sets ignores order and duplicates; an archive with no signatures is rejected
      // outright.
      if (info.signatures == null
          || info.signatures.length == 0
          || own.signatures == null
          || !new HashSet<>(Arrays.asList(info.signatures))
              .equals(new HashSet<>(Arrays.asList(own.signatures)))) {
        throw new IllegalStateException("apk_signature_mismatch");
      }
    }
  }

  /**
   * Streams the file into a full-install session and commits it with a PendingIntent that routes
   * the status to InstallResultReceiver. It returns true as soon as the commit is handed off, not
   * when the install finishes, and any exception returns false so the caller can fall back.
   */
  private static boolean installWithPackageInstaller(Activity activity, File apkFile) {
    try {
      PackageManager pm = activity.getPackageManager();
      PackageInstaller installer = pm.getPackageInstaller();
      PackageInstaller.SessionParams params =
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName(activity.getPackageName());
      int sessionId = installer.createSession(params);
      PackageInstaller.Session session = installer.openSession(sessionId);
      try {
        // The file length is passed as the declared size of the single entry written to the
        // session.
        try (OutputStream out = session.openWrite("package", 0, apkFile.length());
            InputStream in = new FileInputStream(apkFile)) {
          byte[] buf = new byte[65536];
          int n;
          while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
          }
          // fsync persists the written bytes before commit hands the session to the system.
          session.fsync(out);
        }
        session.commit(
            AppRestarter.installStatusPendingIntent(activity, sessionId).getIntentSender());
      } finally {
        // Closing in finally releases this process's handle whether or not commit threw.
        session.close();
      }
      Log.i(TAG, "PackageInstaller session committed id=" + sessionId);
      return true;
    } catch (Exception e) {
      Log.w(TAG, "PackageInstaller path failed, falling back to ACTION_VIEW", e);
      return false;
    }
  }

  private static void installWithActionView(Activity activity, WebView webView, File apkFile) {
    activity.runOnUiThread(
        () -> {
          try {
            // getUriForFile throws unless a provider with this authority covers the cache
            // "updates" directory; that lands in the catch below as "install_launch_failed".
            Uri apkUri =
                FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider",
                    apkFile);

            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Two installer package names are tried in turn, and if neither starts, the plain
            // intent lets the system choose a handler.
            if (!startInstaller(activity, install, "com.google.android.packageinstaller")
                && !startInstaller(activity, install, "com.android.packageinstaller")) {
              activity.startActivity(install);
            }
            dispatch(webView, "installing", 100, null);
          } catch (Exception e) {
            Log.e(TAG, "launch installer failed", e);
            dispatch(webView, "error", 0, "install_launch_failed");
          }
        });
  }

  private static boolean startInstaller(Activity activity, Intent base, String pkg) {
    try {
      // Works on a copy so the base intent keeps no package for the next attempt; a missing target
      // makes startActivity throw, which returns false.
      Intent i = new Intent(base);
      i.setPackage(pkg);
      activity.startActivity(i);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  private static void dispatch(WebView webView, String status, int progress, String error) {
    if (webView == null) return;
    // Backslashes are escaped before quotes; reversing the order would double the backslashes
    // added for quotes. For example, a"b becomes a\"b inside the JS string literal. status is
    // inserted as is and receives only fixed words here.
    String safeErr = error == null ? "" : error.replace("\\", "\\\\").replace("\"", "\\\"");
    String js =
        "(function(){try{window.dispatchEvent(new CustomEvent('valvinix-apk-update',{detail:{"
            + "status:\""
            + status
            + "\",progress:"
            + progress
            + ",error:\""
            + safeErr
            + "\"}}));}catch(e){}})();";
    // post moves evaluateJavascript onto the WebView's thread, because dispatch is also called
    // from the executor thread.
    webView.post(() -> webView.evaluateJavascript(js, null));
  }
}
