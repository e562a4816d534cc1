/*
 * Tests how page permission requests move through the app. A WebView media or geolocation request,
 * or an ensurePermission call, first shows the app's dialog, then asks the system for the mapped
 * runtime permissions, and finally answers the page. Permissions already held and kinds that need
 * no runtime permission are answered at once. The test plays the system's answer by calling
 * onRequestPermissionsResult directly.
 */
package com.valvinix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class PermissionsTest extends AppTest {
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;

    /** A page's media request as the WebView hands it to the chrome client. */
    static final class PageRequest extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String... resources) {
            this.resources = resources;
        }

        /**
         * Always reports ORIGIN, so these requests come from the trusted page.
         */
        @Override public Uri getOrigin() { return Uri.parse(ORIGIN); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    private WebChromeClient chrome() {
        return web().getWebChromeClient();
    }

    /** The page asks the WebView for these resources, which hands the request to the chrome client. */
    private PageRequest pageAsks(String... resources) {
        PageRequest request = new PageRequest(resources);
        // Calls the chrome client as the WebView would, then idles so the dialog gets shown.
        chrome().onPermissionRequest(request);
        idle();
        return request;
    }

    private AlertDialog dialog() {
        // Latest dialog shown in this test run; null means no dialog was ever shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void answerDialog(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** The system's prompt: grants or denies each asked permission and reports the result. */
    private PermissionsRequest systemAnswers(boolean grant) {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // One result per requested permission, all granted or all denied.
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Grants in the shadow application first, so any later self-check by the app agrees with
        // the reported results.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // Replays the exact request code and permissions the app asked for, as the system would.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle();
        return asked;
    }

    @Test
    public void mediaRequestGoesThroughDialogAndRuntimePermission() {
        launch();
        PageRequest request = pageAsks(AUDIO, VIDEO);
        assertEquals(activity.getString(R.string.permission_media_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        PermissionsRequest asked = systemAnswers(true);
        // Audio then video map to RECORD_AUDIO then CAMERA, in request order, and the page is
        // granted its own resource names.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                asked.requestedPermissions);
        assertArrayEquals(new String[] {AUDIO, VIDEO}, request.granted);
    }

    @Test
    public void geolocationPromptIsAnsweredThroughCallback() {
        launch();
        List<Object> answer = new ArrayList<>();
        chrome().onGeolocationPermissionsShowPrompt(ORIGIN,
                (origin, allow, retain) -> { answer.add(origin); answer.add(allow); answer.add(retain); });
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(AppPermissions.locationPermissions(), systemAnswers(true).requestedPermissions);
        assertEquals(List.of(ORIGIN, true, false), answer);
    }

    @Test
    public void ensurePermissionAliasIsAnsweredAsEvent() throws Exception {
        launch();
        // The alias is padded and capitalised, yet it must resolve to the microphone kind and ask
        // for RECORD_AUDIO alone.
        page("ensurePermission", " Mic ");
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                systemAnswers(true).requestedPermissions);
        assertTrue(web().getLastEvaluatedJavascript().contains(
                "'zarvice-permission',{detail:{kind:\"microphone\",granted:true}}"));
    }

    @Test
    public void heldPermissionsAndOtherKindsAnswerAtOnceWithoutDialog() throws Exception {
        launch();
        // Camera is already held, so video is answered at once; storage and a blank kind also
        // report granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page("ensurePermission", "video");
        assertTrue(web().getLastEvaluatedJavascript().contains("{kind:\"camera\",granted:true}"));
        page("ensurePermission", "storage");
        assertTrue(web().getLastEvaluatedJavascript().contains("{kind:\"storage\",granted:true}"));
        page("ensurePermission", "  ");
        assertTrue(web().getLastEvaluatedJavascript().contains("{kind:\"unknown\",granted:true}"));

        // Protected media id is granted straight back, and no dialog appears anywhere in this
        // test.
        PageRequest media = pageAsks(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        assertArrayEquals(media.resources, media.granted);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notNowAnswersFalseAndAsksTheSystemNothing() throws Exception {
        launch();
        // gps resolves to the location kind; choosing Not now answers false and never reaches the
        // system prompt.
        page("ensurePermission", "gps");
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(web().getLastEvaluatedJavascript().contains("{kind:\"location\",granted:false}"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void systemDenialDeniesPageRequest() {
        launch();
        PageRequest request = pageAsks(VIDEO);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // A system denial denies the page request and grants it nothing.
        systemAnswers(false);
        assertTrue(request.denied);
        assertNull(request.granted);
    }

    @Test
    public void requestCancelledWhileDialogIsOpenIsLeftUnanswered() {
        launch();
        PageRequest request = pageAsks(AUDIO);
        // Once cancelled, the request gets neither grant nor deny, even after the dialog and
        // system both agree.
        chrome().onPermissionRequestCanceled(request);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        systemAnswers(true);
        assertFalse(request.denied);
        assertNull(request.granted);
    }

    @Test
    public void emptyResultDeniesAndOtherRequestCodeIsIgnored() throws Exception {
        launch();
        page("ensurePermission", "camera");
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        String before = web().getLastEvaluatedJavascript();
        // An unknown request code such as 4242 changes nothing on the page.
        activity.onRequestPermissionsResult(4242, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(before, web().getLastEvaluatedJavascript());

        // An empty result under REQ_FILE_CAPTURE is treated as a denial and answers the pending
        // camera check with false.
        activity.onRequestPermissionsResult(AppPermissions.REQ_FILE_CAPTURE, new String[0], new int[0]);
        idle();
        assertTrue(web().getLastEvaluatedJavascript().contains("{kind:\"camera\",granted:false}"));
    }
}
