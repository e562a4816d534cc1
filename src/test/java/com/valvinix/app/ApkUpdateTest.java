/*
 * Tests the page-started APK update flow from start to end under Robolectric. A loopback
 * HttpServer serves the download, and two shadows stand in for the signing-certificate check and
 * the installer session. Events sent to the page are collected by idling the main looper. setUp
 * resets static state shared across tests, starts the server, launches the activity and declares
 * the downloaded archive to be this app signed by OWN, and each test then changes one piece to
 * steer the flow. The download runs on a worker, so finish waits for ApkUpdater.isBusy to clear
 * before events are checked.
 */
package com.valvinix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers both nested shadows, so Robolectric swaps them in for every test in this class.
 */
@Config(shadows = {ApkUpdateTest.Device.class, ApkUpdateTest.Session.class})
public class ApkUpdateTest extends AppTest {
    // Signer the tests treat as the app's own: Device accepts only this certificate, and setUp
    // declares it as the archive's signer.
    private static final Signature OWN = new Signature(new byte[] {1, 2, 3});
    /** Large enough that every whole percent is reached whatever the network's chunk sizes. */
    private static final byte[] APK = new byte[1_000_000];

    /** The device's signing-certificate check, which Robolectric does not answer. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Device extends ShadowApplicationPackageManager {
        @Implementation
        protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) {
            // True only when the package is this app's id and the bytes equal OWN's, whatever the
            // type, so a foreign package or any other signer gets false.
            return BuildConfig.APPLICATION_ID.equals(packageName)
                    && Arrays.equals(OWN.toByteArray(), certificate);
        }
    }

    /** The device's installer session: keeps what was written and the status receiver. */
    @Implements(value = PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        /**
         * Bytes written through the latest openWrite; setUp sets it to null, so a null afterwards
         * proves no session write was opened.
         */
        static ByteArrayOutputStream written;
        /**
         * Receiver from the latest commit; tests send status intents to it to play the installer's
         * answers.
         */
        static IntentSender statusReceiver;
        /**
         * When true, openWrite fails before anything is written, which drives the view-intent
         * fallback.
         */
        static boolean refuse;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            // Throws before written is assigned, so written stays null in the refused case.
            if (refuse) throw new IOException("session refused");
            // A new buffer on each open means only the latest session's bytes are kept.
            written = new ByteArrayOutputStream();
            // FilterOutputStream routes its array writes through write(int), so every byte goes to
            // both the copy and the real shadow stream.
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override public void write(int b) throws IOException {
                    written.write(b);
                    out.write(b);
                }
            };
        }

        @Implementation
        @Override
        protected void commit(IntentSender receiver) {
            // Kept before delegating so a test can later answer the commit as the installer would.
            statusReceiver = receiver;
            super.commit(receiver);
        }
    }

    private HttpServer server;
    // Holds the /slow.apk response until counted down; tearDown also counts it down so a waiting
    // handler is freed before the server stops.
    private final CountDownLatch release = new CountDownLatch(1);
    // Where the updater is expected to save the download; it keys the archive info and must be
    // gone after any failure.
    private File apkFile;

    @Before
    public void setUp() throws Exception {
        // Filled with a nonzero value so the byte comparison with the session copy checks real
        // content rather than a default-zero buffer.
        Arrays.fill(APK, (byte) 7);
        Session.written = null;
        Session.refuse = false;
        // RELAUNCHED is a static AtomicBoolean, so without this reset a relaunch in an earlier
        // test would block the next one, as restartAppRelaunchesOnce shows a second call does
        // nothing.
        Field relaunched = AppRestarter.class.getDeclaredField("RELAUNCHED");
        relaunched.setAccessible(true);
        ((AtomicBoolean) relaunched.get(null)).set(false);
        // Port 0 lets the system choose a free port on loopback, and url() reads the chosen port
        // back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One handler for every path: /short.apk returns 500 bytes, /slow.apk waits on release,
        // /missing.apk sends 404 with the full body, and all other paths get the full APK with
        // 200.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/short.apk") ? new byte[500] : APK;
            if (path.equals("/slow.apk")) {
                try { release.await(); } catch (InterruptedException ignored) { }
            }
            exchange.sendResponseHeaders(path.equals("/missing.apk") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Launch happens after the server is up, and the archive info needs the activity's package
        // manager, so these steps must run in this order.
        launch();
        apkFile = new File(activity.getCacheDir(), "updates/valvinix-update.apk");
        // Default is that installs from unknown sources are allowed; the first test turns this off
        // to reach need_permission.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        archiveIs(BuildConfig.APPLICATION_ID, OWN);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** What the device's APK parser reads from the downloaded file. */
    private void archiveIs(String packageName, Signature signer) {
        // The info is bound to apkFile's exact path, so it only answers when the updater reads the
        // archive at that location.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(new Signature[] {signer});
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apkFile.getPath(), info);
    }

    /** Waits for the download worker, then collects every event sent to the page. */
    private List<String> finish() throws Exception {
        // Polls at most 3,000 times at 10 ms, about 30 seconds, then idles the looper to flush
        // posted events; it returns the shared sent list itself.
        for (int i = 0; i < 3_000 && ApkUpdater.isBusy(); i++) Thread.sleep(10);
        idle();
        return sent;
    }

    // For example, event("progress", 5, "") yields
    // 'valvinix-apk-update',{detail:{status:"progress",progress:5,error:""}}.
    private static String event(String status, int progress, String error) {
        return "'valvinix-apk-update',{detail:{status:\"" + status + "\",progress:" + progress
                + ",error:\"" + error + "\"}}";
    }

    private static void assertEvents(List<String> js, String... expected) {
        // Checks the count first, printing the whole list on a mismatch, then checks that each
        // script contains its fragment in the same order.
        assertEquals(js.toString(), expected.length, js.size());
        for (int i = 0; i < expected.length; i++) assertTrue(js.get(i), js.get(i).contains(expected[i]));
    }

    private Intent nextStarted() {
        // Each call removes one entry from the application's queue of started activities, so
        // repeated calls step through the launches and return null once it is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void updateAsksForInstallSourcesThenDownloadsInstallsAndRestarts() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // The URL is padded with spaces, so it must be trimmed before use.
        page("downloadAndInstallApk", " " + url("/app.apk") + " ");
        // Without install permission the flow stops after need_permission and opens the
        // unknown-sources settings page for this package.
        assertEvents(sent, event("started", 0, ""), event("need_permission", 0, ""));
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + BuildConfig.APPLICATION_ID, settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        sent.clear();
        // After the permission is granted, resuming the activity restarts the pending update.
        app.pause().resume();
        List<String> expected = new ArrayList<>(List.of(event("started", 0, "")));
        // Twenty steps, 0 to 95 in fives, then 100 and installing; APK's size keeps every step
        // reachable.
        for (int percent = 0; percent < 100; percent += 5) expected.add(event("progress", percent, ""));
        expected.add(event("progress", 100, ""));
        expected.add(event("installing", 100, ""));
        assertEvents(finish(), expected.toArray(new String[0]));
        // The session must receive exactly the served bytes.
        assertArrayEquals(APK, Session.written.toByteArray());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status carries the confirm intent, which the app must start.
        Session.statusReceiver.sendIntent(activity, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        idle();
        assertEquals(confirm.getAction(), nextStarted().getAction());

        Session.statusReceiver.sendIntent(activity, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        // No relaunch within 2,000 ms of success, but one by 2,600 ms, so the restart delay falls
        // in that window of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000));
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void foreignPageEmptyUrlAndSecondCallAreRefused() throws Exception {
        // A page from another origin gets no event at all.
        webView().loadUrl("https://elsewhere.example/update");
        page("downloadAndInstallApk", url("/app.apk"));
        assertTrue(sent.isEmpty());

        webView().loadUrl(ORIGIN + "/settings");
        // A URL that is blank after trimming fails at once with missing_url.
        page("downloadAndInstallApk", " ");
        assertEvents(sent, event("error", 0, "missing_url"));

        sent.clear();
        // The slow download keeps the updater busy, so the second call only gets busy; releasing
        // the latch lets the first end on installing.
        page("downloadAndInstallApk", url("/slow.apk"));
        page("downloadAndInstallApk", url("/app.apk"));
        assertEvents(sent, event("started", 0, ""), event("busy", 0, ""));
        release.countDown();
        assertTrue(finish().get(sent.size() - 1).contains(event("installing", 100, "")));
    }

    // Each failure must end on an error event at progress 0, leave no file behind and never open a
    // session.
    private void assertDownloadFails(String path, String error) throws Exception {
        sent.clear();
        page("downloadAndInstallApk", url(path));
        List<String> js = finish();
        assertTrue(js.toString(), js.get(js.size() - 1).contains(event("error", 0, error)));
        assertFalse(apkFile.exists());
        assertNull(Session.written);
    }

    @Test
    public void failedOrForeignDownloadsAreRefusedAndDeleted() throws Exception {
        assertDownloadFails("/missing.apk", "http_404");
        assertDownloadFails("/short.apk", "apk_too_small");
        // The package name is changed while the signer stays OWN, so the apk_invalid case is
        // isolated from the signer.
        archiveIs("com.other.app", OWN);
        assertDownloadFails("/app.apk", "apk_invalid");
        archiveIs(BuildConfig.APPLICATION_ID, new Signature(new byte[] {9, 9}));
        assertDownloadFails("/app.apk", "apk_signature_mismatch");
    }

    @Test
    public void refusedSessionFallsBackToViewThroughFileProvider() throws Exception {
        // With the session refused, the update must still reach installing and then hand off a
        // view intent with a FileProvider content URI and a read grant.
        Session.refuse = true;
        page("downloadAndInstallApk", url("/app.apk"));
        assertTrue(finish().get(sent.size() - 1).contains(event("installing", 100, "")));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.valvinix.app.client.fileprovider/updates/valvinix-update.apk",
                view.getDataString());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void restartAppRelaunchesOnce() throws Exception {
        // Two calls produce a single relaunch; the second queue read is empty.
        page("restartApp");
        page("restartApp");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted());
    }
}
