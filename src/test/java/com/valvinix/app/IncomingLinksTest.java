/*
 * Tests how launch and new-intent links decide the URL the WebView loads. Manifest filters must
 * route them to MainActivity. Open paths gain app=client unless they already carry an app
 * parameter, and links that match nothing load the start URL.
 */
package com.valvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;

public class IncomingLinksTest extends AppTest {
    private static Intent view(String link) {
        // Adds BROWSABLE as a browser would, so resolution checks the manifest's browsable
        // filters.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    private void assertResolvesToMainActivity(Intent intent) {
        ResolveInfo info = activity.getPackageManager().resolveActivity(intent, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
    }

    @Test
    public void deepLinkReachesRunningAppAndOpensItsPath() {
        launch();
        Intent link = view("valvinix-client://open/jobs");
        assertResolvesToMainActivity(link);

        // A link delivered to the running activity navigates it without a relaunch.
        app.newIntent(link);
        assertEquals(ORIGIN + "/jobs?app=client", web().getLastLoadedUrl());
    }

    @Test
    public void openPathExtraWinsOverLinkData() {
        // The extra's path replaces the link's path, and since it already has a query, app is
        // joined with &.
        launch(view("valvinix://open/ignored").putExtra(AppNotifications.EXTRA_OPEN_PATH, "chat/7?x=1"));
        assertEquals(ORIGIN + "/chat/7?x=1&app=client", web().getLastLoadedUrl());
    }

    @Test
    public void otherDeepLinkOpensGoogleCallbackWithItsParameters() {
        // The encoded space stays as %20 in the callback URL.
        Intent link = view("valvinix-vendor://signin?code=a%20b&state=s1");
        launch(link);
        assertResolvesToMainActivity(link);
        assertEquals(ORIGIN + "/auth/google/callback?code=a%20b&state=s1&app=client",
                web().getLastLoadedUrl());
    }

    @Test
    public void httpsGoogleLinkGetsAppOnlyWhenItHasNone() {
        Intent link = view(ORIGIN + "/auth/google/done?code=1");
        launch(link);
        assertResolvesToMainActivity(link);
        assertEquals(ORIGIN + "/auth/google/done?code=1&app=client", web().getLastLoadedUrl());

        // An existing app parameter is kept, and no second one is added.
        launch(view(ORIGIN + "/auth/google?app=vendor"));
        assertEquals(ORIGIN + "/auth/google?app=vendor", web().getLastLoadedUrl());
    }

    @Test
    public void unrelatedLinkAtLaunchLoadsStartUrl() {
        // Paths that are not sign-in links, and links from foreign origins, fall back to the start
        // URL with its _boot value.
        launch(view(ORIGIN + "/profile"));
        assertTrue(web().getLastLoadedUrl().startsWith(ORIGIN + "?_boot="));

        launch(view("https://elsewhere.example/auth/google?code=1"));
        assertTrue(web().getLastLoadedUrl().startsWith(ORIGIN + "?_boot="));
    }
}
