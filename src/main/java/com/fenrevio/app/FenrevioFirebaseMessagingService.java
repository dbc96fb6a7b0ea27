/*
 * Extends the Capacitor push messaging service. After the plugin's own handling, the data
 * payload's "action" field drives widget state: "logout" clears stored widget state, and any other
 * present action broadcasts a refresh within this package.
 */
package com.fenrevio.app;

import android.content.Intent;
import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FenrevioFirebaseMessagingService extends MessagingService {
    private static final String TAG = "FenrevioMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The superclass runs first so the push plugin still sees every message before widget
        // handling.
        super.onMessageReceived(remoteMessage);
        try {
            Map<String, String> data = remoteMessage.getData();
            Log.d(TAG, "onMessageReceived: data=" + data);
            String action = data != null ? data.get("action") : null;
            if ("logout".equals(action)) {
                // Remote logout: drop the locally stored widget state.
                WidgetUtils.clearUnauthorizedState(this);
                Log.d(TAG, "Cleared widget state on remote logout push");
            } else if ("widget_refresh".equals(action)
                || (data != null && data.containsKey("action"))) {
                Intent refreshIntent = new Intent("com.fenrevio.app.ACTION_REFRESH");
                // Setting the package keeps the broadcast to this app's own receivers.
                refreshIntent.setPackage(getPackageName());
                sendBroadcast(refreshIntent);
                Log.d(TAG, "Broadcasted ACTION_REFRESH to widgets from FCM push");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error broadcasting widget refresh from FCM push", e);
        }
    }
}
