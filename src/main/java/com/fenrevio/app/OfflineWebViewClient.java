/*
 * Wraps Capacitor's WebView client so a failed load of the app's own top-level document does not
 * show the error page at once. A counter bumped on every page start lets delayed checks tell
 * whether the failed load is still current. Main-frame errors from the bridge's server origin wait
 * two seconds. The client then asks the page whether either app shell rendered, and loads the
 * error URL only if neither did and no newer navigation began. Other errors go to the base class.
 */
package com.fenrevio.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

public class OfflineWebViewClient extends BridgeWebViewClient {
    private final Bridge appBridge;
    /**
     * A captured value is compared with this counter to detect that a newer navigation superseded
     * a failed one.
     */
    private int navigation = 0;

    public OfflineWebViewClient(Bridge appBridge) {
        super(appBridge);
        this.appBridge = appBridge;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.navigation++;
        super.onPageStarted(view, url, favicon);
    }

    private boolean appDocument(WebResourceRequest request) {
        if (!request.isForMainFrame() || appBridge.getServerUrl() == null) return false;
        Uri server = Uri.parse(appBridge.getServerUrl());
        return server.getScheme().equals(request.getUrl().getScheme())
            && server.getAuthority().equals(request.getUrl().getAuthority());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (!appDocument(request)) {
            super.onReceivedError(view, request, error);
            return;
        }

        // If a failure happens at count 3 and the user navigates, the count becomes 4 and both
        // later checks return early.
        final int failedNavigation = this.navigation;
        view.postDelayed(() -> {
            // Only fall back if the still-current document never painted either app shell.
            if (failedNavigation != this.navigation) return;
            view.evaluateJavascript(
                "Boolean(document.querySelector('.product-shell') || document.querySelector('.marketing-scroll'))",
                painted -> {
                    // evaluateJavascript delivers a JSON string, so true arrives as "true". The
                    // navigation count is rechecked because a page may have started while the
                    // script ran.
                    if (failedNavigation != this.navigation || "true".equals(painted)) return;
                    String errorUrl = appBridge.getErrorUrl();
                    if (errorUrl != null) view.loadUrl(errorUrl);
                }
            );
        }, 2000);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // HTTP errors on the app document are neither passed on nor used to trigger the fallback.
        if (!appDocument(request)) super.onReceivedHttpError(view, request, response);
    }
}
