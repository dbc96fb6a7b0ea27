package com.fenrevio.app;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Replaces the production FCM bridge in the isolated offline QA package only.
 * The inherited plugin continues to own all other methods.
 */
@CapacitorPlugin(
    name = "PushNotifications",
    permissions = @Permission(alias = "receive", strings = { "android.permission.POST_NOTIFICATIONS" })
)
public class OfflineQaPushPlugin extends PushNotificationsPlugin {
    @Override
    @PluginMethod
    public void register(PluginCall call) {
        // Every registration is rejected with this message, so the web layer gets a failure
        // instead of a token in this package.
        call.reject("Push registration is disabled in the isolated offline QA app");
    }
}
