/*
 * Drives the WebViewClient that MainActivity installs by calling its callbacks directly with
 * hand-built requests and errors, then advancing the main looper by exact amounts. When the app's
 * own main-frame document fails on the network, a check is scheduled for two seconds later. That
 * check evaluates script that looks for a rendered shell, and only an answer of "false" loads the
 * bridge's error URL. A page start before the delay cancels the check. Subresource failures and
 * HTTP errors on the app's document leave the page as it is, and failures on other hosts go to
 * Capacitor's own client.
 */
package com.fenrevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 3: the offline fallback that MainActivity installs on the bridge's WebView. */
@RunWith(RobolectricTestRunner.class)
public class OfflineWebViewClientTest {
    /**
     * This must equal the bridge's configured error URL, which the first test asserts before
     * relying on it.
     */
    private static final String ERROR_URL = "https://localhost/offline.html";
    private Bridge bridge;
    private WebView view;
    private WebViewClient client;

    @Before
    public void start() {
        bridge = AppStartTest.launch();
        view = bridge.getWebView();
        // Taken from the view's shadow, so the tests call the client actually installed on the
        // WebView.
        client = shadowOf(view).getWebViewClient();
    }

    /**
     * A minimal GET request with no redirect or gesture; between cases only the URL and the
     * main-frame flag change.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A host-lookup failure, used as the network error in every case.
     */
    private static final WebResourceError OFFLINE = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    private void failAppDocument() {
        client.onReceivedError(view, request("https://www.planner.example/", true), OFFLINE);
    }

    @Test
    public void failedAppDocumentLoadsTheShippedErrorPageAfterTwoSeconds() throws Exception {
        assertEquals(ERROR_URL, bridge.getErrorUrl());
        failAppDocument();
        // No script has run at 1999 ms, and one more millisecond triggers it, which pins the delay
        // to exactly 2000 ms.
        ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains(".product-shell"));
        // Only a "false" answer to the shell query lets the fallback load the error page.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(ERROR_URL, shadowOf(view).getLastLoadedUrl());

        // The page is one the app ships, served by the bridge from its assets.
        WebResourceResponse page = client.shouldInterceptRequest(view, request(ERROR_URL, true));
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("You are offline"));
    }

    @Test
    public void noFallbackWhenAShellPaintedOrANewerPageStarted() {
        String appUrl = shadowOf(view).getLastLoadedUrl();
        failAppDocument();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // A "true" answer means a shell is painted, so the current URL stays loaded.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(appUrl, shadowOf(view).getLastLoadedUrl());

        failAppDocument();
        // A newer page start after the failure cancels the pending check: once the delay passes,
        // the last evaluated script is still the one from the first case.
        client.onPageStarted(view, "https://www.planner.example/today", null);
        String script = shadowOf(view).getLastEvaluatedJavascript();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(script, shadowOf(view).getLastEvaluatedJavascript());
        assertEquals(appUrl, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void otherRequestsGoToTheBridgeClientAndAppHttpErrorsAreNotPassedOn() {
        String appUrl = shadowOf(view).getLastLoadedUrl();
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found",
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        // An HTTP 404 on the app's own document and a network failure on a subresource both leave
        // the loaded URL unchanged.
        client.onReceivedHttpError(view, request("https://www.planner.example/", true), notFound);
        client.onReceivedError(view, request("https://www.planner.example/app.js", false), OFFLINE);
        assertEquals(appUrl, shadowOf(view).getLastLoadedUrl());

        // The Capacitor client shows the error page at once for another host's document.
        client.onReceivedError(view, request("https://cdn.other.example/", true), OFFLINE);
        assertEquals(ERROR_URL, shadowOf(view).getLastLoadedUrl());
        // The immediate fallback on another host schedules no delayed shell check.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
    }
}
