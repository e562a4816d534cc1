/*
 * Stand-in for Capacitor's BridgeWebChromeClient: the WebView's chrome client, bound to a Bridge.
 */
package com.getcapacitor;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {
    private final Bridge bridge;

    public BridgeWebChromeClient(Bridge bridge) {
        this.bridge = bridge;
    }
}
