/*
 * Hosts the web app in the Capacitor bridge WebView and exposes a JavaScript object, ZarviceApp,
 * that page script uses to ask for runtime permissions, native Google sign-in, notifications, APK
 * installs, restarts and external links. Startup installs a permission-aware chrome client, then
 * on a later UI message attaches the JS interface and loads either a URL taken from the launching
 * intent or the configured start URL. Native results go back to the page as window CustomEvents,
 * built as script strings and run with evaluateJavascript on the UI thread. Two fields carry state
 * across asynchronous steps: the sign-in role waits for onActivityResult, and the pending web
 * media request waits for the user's permission answer.
 */
package com.valvinix.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BridgeActivity {
    private static final int BG = Color.parseColor("#F1F5F9");
    private static final String TAG = "ZarviceCap";
    private static final int GOOGLE_SIGN_IN_REQUEST = 1002;
    /**
     * Role of the sign-in in progress. It is written just before the account picker starts and
     * read back when the result arrives, so a second sign-in started before the first returns
     * replaces it.
     */
    private String pendingGoogleRole = "client";
    /**
     * Set only after addJavascriptInterface succeeds. Both the posted startup task and onNewIntent
     * call attachZarviceBridge, so this keeps the interface from being added twice. After a
     * failure it stays false and the next call tries again.
     */
    private boolean bridgeReady = false;
    /**
     * Web media request waiting for the AppPermissions answer. It is cleared when that answer
     * arrives or when the WebView cancels the request, so a cancelled request is never granted or
     * denied later.
     */
    private PermissionRequest pendingWebPermissionRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppNotifications.ensureChannel(this);
        // Installed before any page is loaded, so the first microphone, camera or location prompt
        // from the page already goes through this client.
        installAppPermissionChromeClient();

        // Posting defers the bridge and the first load to a later UI-thread message. A URL taken
        // from the intent wins, and the start URL is loaded only when the intent loaded nothing.
        getWindow().getDecorView().post(() -> {
            attachZarviceBridge();
            if (!handleIncomingIntent(getIntent())) {
                loadFlavorStartUrl();
            }
        });
    }

    /**
     * Installs a WebChromeClient that routes mic/camera and geolocation prompts through AppPermissions.
     */
    private void installAppPermissionChromeClient() {
        Bridge bridge = getBridge();
        WebView webView = bridge != null ? bridge.getWebView() : null;
        // Without a bridge or WebView nothing is installed and the WebView keeps whatever chrome
        // client it already had.
        if (bridge == null || webView == null) return;
        try {
            // Extending the bridge's own chrome client keeps its other callbacks and overrides
            // only these three.
            webView.setWebChromeClient(new BridgeWebChromeClient(bridge) {
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    if (request == null) return;
                    // Handling is posted to the UI thread, where the permission dialog is shown
                    // and the pending field is read and written.
                    runOnUiThread(() -> handleWebPermissionRequest(request));
                }

                @Override
                public void onPermissionRequestCanceled(PermissionRequest request) {
                    // The field is cleared only when it holds this exact request, so a newer
                    // pending request is left alone.
                    if (pendingWebPermissionRequest == request) {
                        pendingWebPermissionRequest = null;
                    }
                    super.onPermissionRequestCanceled(request);
                }

                @Override
                public void onGeolocationPermissionsShowPrompt(
                        String origin,
                        GeolocationPermissions.Callback callback) {
                    if (callback == null) return;
                    // The callback gets retain=false, so the WebView does not remember the
                    // decision for the origin and asks again on the next geolocation prompt.
                    AppPermissions.ensure(
                            MainActivity.this,
                            AppPermissions.locationPermissions(),
                            AppPermissions.REQ_LOCATION,
                            R.string.permission_location_title,
                            R.string.permission_location_message,
                            granted -> callback.invoke(origin, granted, false));
                }
            });
            Log.i(TAG, "AppPermissions WebChromeClient installed");
        } catch (Exception e) {
            Log.e(TAG, "Failed to install AppPermissions WebChromeClient", e);
        }
    }

    private void handleWebPermissionRequest(PermissionRequest request) {
        String[] requested = request.getResources();
        // Maps the WebView resource names to the Android permissions they need. When none are
        // returned, the request is granted at once with every resource it asked for.
        String[] need = AppPermissions.forWebResources(requested);
        if (need.length == 0) {
            request.grant(requested);
            return;
        }
        // Kept so onPermissionRequestCanceled can clear it while the dialog is still open. An
        // earlier request still waiting is denied, since only the newest one is answered.
        if (pendingWebPermissionRequest != null) pendingWebPermissionRequest.deny();
        pendingWebPermissionRequest = request;
        int titleRes;
        int messageRes;
        boolean hasMic = false;
        boolean hasCam = false;
        for (String r : need) {
            if (Manifest.permission.RECORD_AUDIO.equals(r)) hasMic = true;
            if (Manifest.permission.CAMERA.equals(r)) hasCam = true;
        }
        // Picks the dialog text from the permissions needed. For example, a need of only
        // RECORD_AUDIO uses the microphone strings, and any need without the microphone uses the
        // camera strings.
        if (hasMic && hasCam) {
            titleRes = R.string.permission_media_title;
            messageRes = R.string.permission_media_message;
        } else if (hasMic) {
            titleRes = R.string.permission_mic_title;
            messageRes = R.string.permission_mic_message;
        } else {
            titleRes = R.string.permission_camera_title;
            messageRes = R.string.permission_camera_message;
        }
        AppPermissions.ensure(
                this,
                need,
                AppPermissions.REQ_WEB_MEDIA,
                titleRes,
                messageRes,
                granted -> {
                    // The field is read before anything else. If the WebView cancelled this
                    // request in the meantime, or a newer request replaced it, the field no longer
                    // holds it and the callback returns without answering.
                    if (pendingWebPermissionRequest != request) return;
                    pendingWebPermissionRequest = null;
                    if (!granted) {
                        request.deny();
                        return;
                    }
                    // Each capture resource is checked again against the permission the app
                    // actually holds, so a partial grant passes only what was allowed; other
                    // resource types are passed through. For example, audio plus video with only
                    // the microphone granted grants just audio.
                    List<String> ok = new ArrayList<>();
                    for (String r : requested) {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)
                                && AppPermissions.has(this, Manifest.permission.RECORD_AUDIO)) {
                            ok.add(r);
                        } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)
                                && AppPermissions.has(this, Manifest.permission.CAMERA)) {
                            ok.add(r);
                        } else if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)
                                && !PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
                            ok.add(r);
                        }
                    }
                    // Ends up empty when, for example, only video was requested and the camera
                    // permission is still not held, so the request is denied rather than granted
                    // with nothing.
                    if (ok.isEmpty()) {
                        request.deny();
                    } else {
                        request.grant(ok.toArray(new String[0]));
                    }
                });
    }

    /** Runtime permission; result dispatched to JS as {@code zarvice-permission}. */
    private void startEnsurePermission(String kind) {
        // kind arrives trimmed and lower-cased from the JS bridge, so these aliases match
        // case-insensitively.
        if ("microphone".equals(kind) || "mic".equals(kind) || "audio".equals(kind)) {
            AppPermissions.ensure(
                    this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    AppPermissions.REQ_WEB_MEDIA,
                    R.string.permission_mic_title,
                    R.string.permission_mic_message,
                    granted -> dispatchPermissionResult("microphone", granted));
        } else if ("camera".equals(kind) || "video".equals(kind)) {
            AppPermissions.ensure(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    AppPermissions.REQ_FILE_CAPTURE,
                    R.string.permission_camera_title,
                    R.string.permission_camera_message,
                    granted -> dispatchPermissionResult("camera", granted));
        } else if ("location".equals(kind) || "geolocation".equals(kind) || "gps".equals(kind)) {
            AppPermissions.ensure(
                    this,
                    AppPermissions.locationPermissions(),
                    AppPermissions.REQ_LOCATION,
                    R.string.permission_location_title,
                    R.string.permission_location_message,
                    granted -> dispatchPermissionResult("location", granted));
        } else {
            // Any other kind is reported as granted without asking the user, and an empty kind is
            // reported under the name "unknown".
            dispatchPermissionResult(kind.isEmpty() ? "unknown" : kind, true);
        }
    }

    private void dispatchPermissionResult(String kind, boolean granted) {
        WebView webView = webViewOrNull();
        if (webView == null) return;
        // Escaped so the value can sit inside a double-quoted JS string literal without ending it
        // early.
        final String safeKind = jsonEscape(kind);
        // For camera granted, the event detail is {kind:"camera",granted:true}. The try/catch
        // inside the script keeps a dispatch error from reaching the page's console as an uncaught
        // exception.
        final String js =
                "(function(){try{window.dispatchEvent(new CustomEvent('zarvice-permission',"
                        + "{detail:{kind:\"" + safeKind + "\",granted:" + (granted ? "true" : "false") + "}}));"
                        + "}catch(e){}})();";
        // WebView methods must be called on the UI thread, and callers of this method may run on
        // other threads.
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    private void attachZarviceBridge() {
        WebView webView = webViewOrNull();
        if (webView == null) {
            return;
        }
        if (bridgeReady) {
            return;
        }
        try {
            webView.setBackgroundColor(BG);

            CookieManager cookies = CookieManager.getInstance();
            cookies.setAcceptCookie(true);
            // Third-party cookies are enabled for this WebView only, through the per-WebView
            // setting.
            cookies.setAcceptThirdPartyCookies(webView, true);

            // Pages reach the object as window.ZarviceApp, and only methods annotated
            // @JavascriptInterface are visible to them.
            webView.addJavascriptInterface(new ZarviceJsBridge(), "ZarviceApp");
            bridgeReady = true;
            Log.i(TAG, "ZarviceApp bridge attached (Capacitor)");
        } catch (Exception e) {
            Log.e(TAG, "Failed to attach ZarviceApp bridge", e);
        }
    }

    private WebView webViewOrNull() {
        Bridge bridge = getBridge();
        return bridge != null ? bridge.getWebView() : null;
    }

    private void loadFlavorStartUrl() {
        WebView webView = webViewOrNull();
        if (webView == null) {
            return;
        }
        String url = getString(R.string.app_url);
        String sep = url.contains("?") ? "&" : "?";
        webView.loadUrl(url + sep + "_boot=" + System.currentTimeMillis() + "&capacitor=1");
    }

    private void startNativeGoogleSignIn(String role, String serverClientId) {
        // Checks run before any state changes. A failed check is reported to the page as an error
        // event, and pendingGoogleRole is left untouched.
        if (!isTrustedAppPage()) {
            dispatchGoogleNativeResult(role, null, "untrusted_page");
            return;
        }
        if (serverClientId == null || serverClientId.isEmpty()) {
            dispatchGoogleNativeResult(role, null, "missing_client_id");
            return;
        }
        pendingGoogleRole = role;
        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(serverClientId)
                    .requestEmail()
                    .requestProfile()
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(this, gso);
            // Access is revoked and the client signed out before the picker opens, so a previous
            // account is not reused without a choice. addOnCompleteListener fires on failure too,
            // so each step runs whatever the outcome of the one before.
            client.revokeAccess().addOnCompleteListener(this, revoke ->
                    client.signOut().addOnCompleteListener(this, signOut -> {
                        try {
                            startActivityForResult(client.getSignInIntent(), GOOGLE_SIGN_IN_REQUEST);
                        } catch (Exception e) {
                            Log.e(TAG, "start Google sign-in failed", e);
                            dispatchGoogleNativeResult(role, null, "start_failed");
                        }
                    })
            );
        } catch (Exception e) {
            Log.e(TAG, "configure Google sign-in failed", e);
            dispatchGoogleNativeResult(role, null, "configure_failed");
        }
    }

    private boolean isTrustedAppPage() {
        WebView webView = webViewOrNull();
        if (webView == null) return false;
        String current = webView.getUrl();
        if (current == null || current.isEmpty()) return false;
        try {
            Uri page = Uri.parse(current);
            Uri app = Uri.parse(getString(R.string.app_url));
            String pageHost = page.getHost();
            String appHost = app.getHost();
            if (pageHost == null || appHost == null) return false;
            return pageHost.equalsIgnoreCase(appHost);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With a non-empty token the detail is {ok:true,role,credential}. Otherwise it is
     * {ok:false,role,error}, and the error defaults to "unknown". A null role is sent as "client".
     */
    private void dispatchGoogleNativeResult(String role, String idToken, String error) {
        WebView webView = webViewOrNull();
        if (webView == null) return;
        String safeRole = jsonEscape(role != null ? role : "client");
        String payload;
        if (idToken != null && !idToken.isEmpty()) {
            payload = "{ok:true,role:\"" + safeRole + "\",credential:\"" + jsonEscape(idToken) + "\"}";
        } else {
            payload = "{ok:false,role:\"" + safeRole + "\",error:\"" + jsonEscape(error != null ? error : "unknown") + "\"}";
        }
        final String js = "(function(){try{window.dispatchEvent(new CustomEvent('valvinix-google-native',{detail:"
                + payload + "}));}catch(e){}})();";
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    private static String jsonEscape(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView may be null here and is passed as is.
        ApkUpdater.resumePending(this, webViewOrNull());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent. attachZarviceBridge does
        // nothing when the bridge is already attached.
        setIntent(intent);
        attachZarviceBridge();
        handleIncomingIntent(intent);
    }

    /** @return true when a URL was loaded from the intent. */
    private boolean handleIncomingIntent(Intent intent) {
        // Order of precedence: the valvinix_open_path extra, then the custom deep-link schemes,
        // then https links under /auth/google. Anything else returns false and loads nothing.
        WebView webView = webViewOrNull();
        if (intent == null || webView == null) return false;

        String openPath = intent.getStringExtra(AppNotifications.EXTRA_OPEN_PATH);
        if (openPath != null && !openPath.trim().isEmpty()) {
            loadAppPath(openPath.trim());
            return true;
        }

        Uri data = intent.getData();
        if (data == null) return false;

        if (isZarviceDeepLink(data)) {
            String host = data.getHost();
            if (host != null && "open".equalsIgnoreCase(host)) {
                String path = data.getPath();
                if (path == null || path.isEmpty()) path = "/";
                loadAppPath(path);
                return true;
            }
            webView.loadUrl(httpsCallbackFromDeepLink(data));
            return true;
        }
        if ("https".equalsIgnoreCase(data.getScheme())
                && Uri.parse(siteOrigin()).getHost().equalsIgnoreCase(data.getHost())
                && data.getPath() != null
                && data.getPath().startsWith("/auth/google")) {
            // An https link on the app's own host is loaded as it is, with app=<app_lock> added
            // only when the lock is set, is not "hub", and the link has no app parameter yet.
            Uri.Builder b = data.buildUpon();
            String appLock = getString(R.string.app_lock);
            if (appLock != null && !appLock.isEmpty() && !"hub".equals(appLock) &&
                    data.getQueryParameter("app") == null) {
                b.appendQueryParameter("app", appLock);
            }
            webView.loadUrl(b.build().toString());
            return true;
        }
        return false;
    }

    private void loadAppPath(String path) {
        WebView webView = webViewOrNull();
        if (webView == null) return;
        String p = (path == null || path.trim().isEmpty()) ? "/" : path.trim();
        if (!p.startsWith("/")) p = "/" + p;
        if (p.contains("://")) p = "/";

        String url = siteOrigin() + p;
        String appLock = getString(R.string.app_lock);
        if (appLock != null && !appLock.isEmpty() && !"hub".equals(appLock)) {
            // The separator depends on whether the path already has a query. For example,
            // /jobs?id=3 with lock vendor becomes <origin>/jobs?id=3&app=vendor.
            String sep = url.contains("?") ? "&" : "?";
            url = url + sep + "app=" + appLock;
        }
        webView.loadUrl(url);
    }

    private static boolean isZarviceDeepLink(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        String s = scheme.toLowerCase();
        // Only these four schemes count, and they are compared after lower-casing.
        return s.equals("valvinix") ||
                s.equals("valvinix-client") ||
                s.equals("valvinix-vendor") ||
                s.equals("valvinix-admin");
    }

    /**
     * Turns a link into an http(s) URI for a browser. http and https come back unchanged. For
     * intent: URIs, the S.browser_fallback_url value up to the next ';' is decoded and used when
     * it starts with "http"; otherwise the URI is rebuilt as https from its host, path and encoded
     * query. Null gives a fixed Google accounts URL, and other schemes come back unchanged.
     */
    private static Uri toHttpsGoogleUri(Uri uri) {
        if (uri == null) return Uri.parse("https://accounts.google.com");
        String scheme = uri.getScheme() != null ? uri.getScheme() : "";
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            return uri;
        }
        if ("intent".equalsIgnoreCase(scheme)) {
            String raw = uri.toString();
            int s = raw.indexOf("S.browser_fallback_url=");
            if (s >= 0) {
                String enc = raw.substring(s + "S.browser_fallback_url=".length());
                int end = enc.indexOf(';');
                if (end >= 0) enc = enc.substring(0, end);
                try {
                    String decoded = Uri.decode(enc);
                    if (decoded.startsWith("http")) return Uri.parse(decoded);
                } catch (Exception ignored) { }
            }
            String host = uri.getHost() != null ? uri.getHost() : "accounts.google.com";
            String path = uri.getPath() != null ? uri.getPath() : "";
            String q = uri.getEncodedQuery();
            StringBuilder sb = new StringBuilder("https://").append(host).append(path);
            if (q != null && !q.isEmpty()) sb.append('?').append(q);
            return Uri.parse(sb.toString());
        }
        return uri;
    }

    private String siteOrigin() {
        Uri appUri = Uri.parse(getString(R.string.app_url));
        String scheme = appUri.getScheme() != null ? appUri.getScheme() : "https";
        String host = appUri.getHost() != null ? appUri.getHost() : "app.example";
        return scheme + "://" + host;
    }

    private String httpsCallbackFromDeepLink(Uri deepLink) {
        Uri.Builder b = Uri.parse(siteOrigin() + "/auth/google/callback").buildUpon();
        for (String name : deepLink.getQueryParameterNames()) {
            String v = deepLink.getQueryParameter(name);
            if (v != null) b.appendQueryParameter(name, v);
        }
        String appLock = getString(R.string.app_lock);
        if (appLock != null && !appLock.isEmpty() && !"hub".equals(appLock)) {
            b.appendQueryParameter("app", appLock);
        }
        return b.build().toString();
    }

    private void openInSecureBrowser(Uri uri) {
        if (uri == null) return;
        Intent open = new Intent(Intent.ACTION_VIEW, uri);
        open.addCategory(Intent.CATEGORY_BROWSABLE);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A copy pinned to the com.android.chrome package is tried first. If it is not installed,
        // any browsable handler is tried, and if none exists the URI is loaded in the app's own
        // WebView.
        Intent chrome = new Intent(open);
        chrome.setPackage("com.android.chrome");
        try {
            startActivity(chrome);
        } catch (ActivityNotFoundException e1) {
            try {
                startActivity(open);
            } catch (ActivityNotFoundException e2) {
                WebView webView = webViewOrNull();
                if (webView != null) {
                    webView.loadUrl(uri.toString());
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so AppPermissions can finish the pending ensure callback whose request code
        // matches.
        AppPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to the super call.
        if (requestCode == GOOGLE_SIGN_IN_REQUEST) {
            handleGoogleSignInResult(data);
        }
    }

    private void handleGoogleSignInResult(Intent data) {
        String role = pendingGoogleRole != null ? pendingGoogleRole : "client";
        try {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // getResult throws ApiException when sign-in failed. A successful account without an
            // ID token is reported as missing_id_token.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String idToken = account != null ? account.getIdToken() : null;
            if (idToken == null || idToken.isEmpty()) {
                dispatchGoogleNativeResult(role, null, "missing_id_token");
                return;
            }
            dispatchGoogleNativeResult(role, idToken, null);
        } catch (ApiException e) {
            int code = e.getStatusCode();
            // Status codes map to error strings. For example, 12501 gives "cancelled", 10 gives
            // "developer_error_sha1", and 7 gives "api_7".
            String reason =
                    code == 12501 /* SIGN_IN_CANCELLED */ ? "cancelled"
                            : code == CommonStatusCodes.DEVELOPER_ERROR ? "developer_error_sha1"
                            : "api_" + code;
            Log.w(TAG, "Google sign-in failed: " + reason, e);
            dispatchGoogleNativeResult(role, null, reason);
        } catch (Exception e) {
            Log.e(TAG, "Google sign-in unexpected error", e);
            dispatchGoogleNativeResult(role, null, "unexpected");
        }
    }

    /**
     * Methods called from page script run on a WebView background thread, so anything that touches
     * the activity or WebView is posted with runOnUiThread, while plain getters answer directly.
     */
    private class ZarviceJsBridge {
        @JavascriptInterface
        public boolean hasNativeGoogle() {
            return true;
        }

        @JavascriptInterface
        public String getNativeInfo() {
            // The role field is the app_lock resource, and the feature flags in the JSON string
            // are fixed.
            String lock = getString(R.string.app_lock);
            return "{\"versionCode\":" + BuildConfig.VERSION_CODE
                    + ",\"versionName\":\"" + BuildConfig.VERSION_NAME + "\",\"role\":\"" + lock
                    + "\",\"nativeGoogle\":true,\"nativeNotifications\":true,\"apkUpdater\":true,\"canRestart\":true,\"runtimePermissions\":true,\"capacitor\":true}";
        }

        /** kind: {@code microphone} | {@code camera} | {@code location} */
        @JavascriptInterface
        public void ensurePermission(String kind) {
            // Locale.US lower-casing gives the same result on every device locale.
            final String normalizedKind = kind == null ? "" : kind.trim().toLowerCase(Locale.US);
            runOnUiThread(() -> startEnsurePermission(normalizedKind));
        }

        @JavascriptInterface
        public void downloadAndInstallApk(String url) {
            final String trimmedUrl = url == null ? "" : url.trim();
            runOnUiThread(() -> {
                // Uses the same host comparison as sign-in. A request from another host is only
                // logged, and the page gets no event.
                if (!isTrustedAppPage()) {
                    Log.w(TAG, "APK install request ignored: page is not the app origin");
                    return;
                }
                ApkUpdater.downloadAndInstall(MainActivity.this, webViewOrNull(), trimmedUrl);
            });
        }

        @JavascriptInterface
        public boolean hasApkUpdater() {
            return true;
        }

        @JavascriptInterface
        public void restartApp() {
            runOnUiThread(() -> AppRestarter.restart(MainActivity.this));
        }

        @JavascriptInterface
        public void signInWithGoogle(String role, String serverClientId) {
            // A blank role becomes "client". A blank client id is passed as "" and is rejected
            // later with missing_client_id.
            final String safeRole = (role == null || role.trim().isEmpty()) ? "client" : role.trim();
            final String clientId = serverClientId == null ? "" : serverClientId.trim();
            runOnUiThread(() -> startNativeGoogleSignIn(safeRole, clientId));
        }

        @JavascriptInterface
        public void openExternal(String url) {
            if (url == null || url.trim().isEmpty()) return;
            runOnUiThread(() -> {
                // Parsed on the UI thread just before it is opened, after blank input was dropped
                // on the calling thread.
                Uri uri = Uri.parse(url.trim());
                openInSecureBrowser(toHttpsGoogleUri(uri));
            });
        }

        @JavascriptInterface
        public boolean hasNativeNotifications() {
            return true;
        }

        @JavascriptInterface
        public boolean areNotificationsEnabled() {
            return AppNotifications.areEnabled(MainActivity.this);
        }

        @JavascriptInterface
        public void requestNotificationPermission() {
            runOnUiThread(() -> AppNotifications.requestPermission(MainActivity.this));
        }

        @JavascriptInterface
        public void showNotification(String id, String title, String body, String path) {
            // Null arguments get defaults: an empty id and body, the title "Zarvice" and the path
            // "/".
            final String safeId = id != null ? id : "";
            final String safeTitle = title != null ? title : "Zarvice";
            final String safeBody = body != null ? body : "";
            final String safePath = path != null ? path : "/";
            runOnUiThread(() -> AppNotifications.show(MainActivity.this, safeId, safeTitle, safeBody, safePath));
        }
    }
}
