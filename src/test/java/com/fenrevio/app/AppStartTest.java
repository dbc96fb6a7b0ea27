/*
 * Launches MainActivity from the package's own launcher intent inside Robolectric and checks that
 * the Capacitor bridge it builds is wired up. The test expects the three named plugins to be
 * registered, the configured server URL to be set and to be the first page loaded, and the offline
 * WebView client to be installed. The static launch helper is also the way the other test classes
 * get a running bridge, so its WebView package setup applies to them too.
 */
package com.fenrevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Job 1: the launcher starts MainActivity, which builds the Capacitor bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the app as the launcher does and returns its bridge. */
    static Bridge launch() {
        // The phone's system WebView, which the bridge checks before it loads the app.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so by the time
        // get() returns the bridge exists and has issued its first load.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        return activity.getBridge();
    }

    @Test
    public void launcherBuildsBridgeWithTheAppsPlugins() {
        Bridge bridge = launch();
        String loaded = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        System.out.println("Bridge loads " + loaded);
        for (String name : new String[] {"DynamicColor", "WidgetBridge", "PushNotifications"}) {
            // The plugin name is the failure message, so a missing registration names itself.
            assertNotNull(name, bridge.getPlugin(name));
            System.out.println("Plugin " + name + ": " + bridge.getPlugin(name).getInstance().getClass().getName());
        }
        assertEquals("https://www.planner.example", bridge.getServerUrl());
        assertTrue(loaded, loaded.startsWith("https://www.planner.example"));
        // instanceof also accepts a subclass of OfflineWebViewClient.
        assertTrue(bridge.getWebViewClient() instanceof OfflineWebViewClient);
    }
}
