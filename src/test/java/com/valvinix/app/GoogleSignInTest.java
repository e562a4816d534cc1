/*
 * Tests the Google sign-in bridge. A page call must start the account picker for a result, with
 * the server client id trimmed; the test then plays back picker results and checks the event sent
 * to the page. Error codes map to names, and an empty role is reported as client.
 */
package com.valvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class GoogleSignInTest extends AppTest {
    private IntentForResult startSignIn(String role) throws Exception {
        // Launches afresh on each call, so every sign-in attempt gets its own activity and picker.
        launch();
        // The client id is padded with spaces, and the picker's extra must hold it trimmed.
        page("signInWithGoogle", role, " server-id.apps ");
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, picker.intent.getAction());
        assertEquals("server-id.apps", picker.intent.getStringExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID));
        return picker;
    }

    /** The account picker sends its result back to the activity. */
    private String pickerReturns(IntentForResult picker, Intent result) {
        // Delivers the result to the activity as the finished picker would; only the last script
        // is returned after idling.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        idle();
        return web().getLastEvaluatedJavascript();
    }

    @Test
    public void pickerTokenReachesPageAsCredential() throws Exception {
        IntentForResult picker = startSignIn("vendor");
        String js = pickerReturns(picker, new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "tok.123"));
        assertTrue(js, js.contains(
                "'valvinix-google-native',{detail:{ok:true,role:\"vendor\",credential:\"tok.123\"}}"));
    }

    @Test
    public void failedSignInsMapToErrors() throws Exception {
        // Parallel arrays, so codes[i] must map to errors[i]; for example 12501 becomes cancelled.
        int[] codes = {12501, 10, 7};
        String[] errors = {"cancelled", "developer_error_sha1", "api_7"};
        for (int i = 0; i < codes.length; i++) {
            String js = pickerReturns(startSignIn(""),
                    new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, codes[i]));
            assertTrue(js, js.contains("{ok:false,role:\"client\",error:\"" + errors[i] + "\"}"));
        }
        // A result with neither a token nor a status code gives missing_id_token.
        String js = pickerReturns(startSignIn("admin"), new Intent());
        assertTrue(js, js.contains("{ok:false,role:\"admin\",error:\"missing_id_token\"}"));
    }

    @Test
    public void untrustedPageAndMissingClientIdStartNoPicker() throws Exception {
        launch();
        // A blank client id fails with missing_client_id, a foreign page fails with
        // untrusted_page, and neither starts a picker.
        page("signInWithGoogle", "client", "  ");
        assertTrue(web().getLastEvaluatedJavascript().contains("error:\"missing_client_id\""));
        webView().loadUrl("https://elsewhere.example/login");
        page("signInWithGoogle", "client", "server-id.apps");
        assertTrue(web().getLastEvaluatedJavascript().contains("error:\"untrusted_page\""));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
