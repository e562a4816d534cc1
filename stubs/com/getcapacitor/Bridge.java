/*
 * Stand-in for Capacitor's Bridge: holds the WebView that shows the web app.
 */
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
        webView.setWebChromeClient(new BridgeWebChromeClient(this));
    }

    public WebView getWebView() {
        return webView;
    }
}
