/*
 * Starts the Capacitor bridge activity with the app's plugins, a push override for the offline QA
 * package, and a WebView client that delays falling back to the error page.
 */
package com.fenrevio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be added before super.onCreate, which builds the bridge from the registered
        // list.
        registerPlugin(DynamicColorPlugin.class);
        registerPlugin(WidgetBridgePlugin.class);
        if (getPackageName().endsWith(".offlineqa")) {
            initialPlugins.add(OfflineQaPushPlugin.class);
        }
        super.onCreate(savedInstanceState);
        // The bridge exists only after super.onCreate, so the client is swapped in afterwards.
        if (this.bridge != null) {
            this.bridge.setWebViewClient(new OfflineWebViewClient(this.bridge));
        }
    }
}
