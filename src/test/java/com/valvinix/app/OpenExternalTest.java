/*
 * Tests openExternal on a device whose browsers are set by each test. An intent URI opens its
 * fallback URL in Chrome when present; otherwise any browser gets the link rebuilt from the URI's
 * scheme and path. With no browser the WebView loads the link itself, and a blank argument does
 * nothing.
 */
package com.valvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class OpenExternalTest extends AppTest {
    private static final String FALLBACK =
            "intent://x#Intent;scheme=https;S.browser_fallback_url=https%3A%2F%2Faccounts.google.com%2Fo%3Fa%3D1;end";

    /** Launches the app on a device whose browsers are the given packages, and nothing else. */
    private void launchWithBrowsers(String... packages) throws Exception {
        launch();
        // Makes startActivity fail when no activity resolves, so only the browsers registered here
        // count.
        shadowOf(activity.getApplication()).checkActivities(true);
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        for (String pkg : packages) {
            // Each package gets one activity whose filter takes VIEW of https with DEFAULT and
            // BROWSABLE.
            ComponentName browser = new ComponentName(pkg, pkg + ".Browser");
            pm.addActivityIfNotPresent(browser);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            filter.addDataScheme("https");
            pm.addIntentFilterForActivity(browser, filter);
        }
    }

    private Intent opened() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void intentLinkOpensFallbackInChrome() throws Exception {
        // With both installed, Chrome is chosen by package, not left to the system.
        launchWithBrowsers("com.android.chrome", "org.other.browser");
        page("openExternal", FALLBACK);
        Intent open = opened();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://accounts.google.com/o?a=1", open.getDataString());
        assertEquals("com.android.chrome", open.getPackage());
    }

    @Test
    public void withoutChromeAnyBrowserOpensRebuiltLink() throws Exception {
        launchWithBrowsers("org.other.browser");
        // No fallback extra, so the https link is rebuilt from scheme=https plus the URI's host,
        // path and query.
        page("openExternal", "intent://accounts.google.com/o/oauth2?x=1#Intent;scheme=https;end");
        Intent open = opened();
        assertEquals("https://accounts.google.com/o/oauth2?x=1", open.getDataString());
        assertNull(open.getPackage());
    }

    @Test
    public void withoutBrowserTheWebViewLoadsLinkAndBlankOpensNothing() throws Exception {
        // With no browser, a blank argument leaves the start URL in place, an https link loads in
        // the WebView, and no activity starts.
        launchWithBrowsers();
        page("openExternal", " ");
        assertTrue(web().getLastLoadedUrl().startsWith(ORIGIN + "?_boot="));
        page("openExternal", "https://help.example/faq");
        assertEquals("https://help.example/faq", web().getLastLoadedUrl());
        assertNull(opened());
    }
}
