package com.fenrevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;

/** Calls a plugin the way the web layer does: a message to the bridge's androidBridge interface. */
final class WebLayer {
    private static int callbackId = 0;

    private WebLayer() {}

    /** Posts the call and returns the bridge's answer (success, data or error) once it arrives. */
    static JSObject call(Bridge bridge, String plugin, String method, JSObject options) throws Exception {
        return answer(bridge, post(bridge, plugin, method, options));
    }

    /** Posts the call and returns its callback id without waiting (listeners stay open). */
    static String post(Bridge bridge, String plugin, String method, JSObject options) {
        String id = String.valueOf(++callbackId);
        JSObject message = new JSObject();
        message.put("type", "message");
        message.put("callbackId", id);
        message.put("pluginId", plugin);
        message.put("methodName", method);
        message.put("options", options);
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return id;
    }

    /** Waits for the bridge's next message to the web layer for callback id. */
    static JSObject answer(Bridge bridge, String id) throws Exception {
        // Plugin methods run on the bridge's own thread; the answer is evaluated on the main one.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            JSObject answer = lastAnswer(bridge);
            if (answer != null && id.equals(answer.getString("callbackId"))) return answer;
            Thread.sleep(10);
        }
        throw new AssertionError("call " + id + " never answered");
    }

    /** The last message the bridge sent to the web layer, or null. */
    private static JSObject lastAnswer(Bridge bridge) throws JSONException {
        String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        String prefix = "window.Capacitor.fromNative(";
        if (script == null || !script.startsWith(prefix)) return null;
        return new JSObject(script.substring(prefix.length(), script.length() - 1));
    }
}
