/*
 * Exposes two JavaScript-callable methods through Capacitor. One switches the status and
 * navigation bar icons between light and dark appearance on the UI thread. The other reads fixed
 * tables of system accent and neutral tones and returns them as hex strings keyed by tone number.
 * Each table pairs a tone number with a platform color resource, and readTones resolves every row
 * against the current theme. Below Android 12 the palette call reports unsupported instead of
 * reading those resources.
 */
package com.fenrevio.app;

import android.os.Build;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DynamicColor")
public class DynamicColorPlugin extends Plugin {
    /**
     * Each row is {tone, color resource id}; the tone becomes the JSON key, so the row {500, …}
     * yields "500".
     */
    private static final int[][] ACCENT1 = {
        {50, android.R.color.system_accent1_50},
        {100, android.R.color.system_accent1_100},
        {200, android.R.color.system_accent1_200},
        {300, android.R.color.system_accent1_300},
        {400, android.R.color.system_accent1_400},
        {500, android.R.color.system_accent1_500},
        {600, android.R.color.system_accent1_600},
        {700, android.R.color.system_accent1_700}
    };
    private static final int[][] NEUTRAL1 = {
        {700, android.R.color.system_neutral1_700},
        {800, android.R.color.system_neutral1_800},
        {900, android.R.color.system_neutral1_900}
    };

    @PluginMethod
    public void setAppearance(PluginCall call) {
        // Boolean.TRUE.equals treats a null result as false, so a missing or null "light" option
        // gives dark icons.
        boolean light = Boolean.TRUE.equals(call.getBoolean("light", false));
        // The call is resolved only after both bar appearances are set, so the JavaScript promise
        // settles after the change is applied.
        getActivity().runOnUiThread(() -> {
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getActivity().getWindow(),
                getActivity().getWindow().getDecorView()
            );
            controller.setAppearanceLightStatusBars(light);
            controller.setAppearanceLightNavigationBars(light);
            call.resolve();
        });
    }

    @PluginMethod
    public void getPalette(PluginCall call) {
        JSObject result = new JSObject();
        // The system_accent1/neutral1 color resources exist only from API 31 (S), so older devices
        // get a resolved result with a reason rather than a rejection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            result.put("supported", false);
            result.put("reason", "Material You needs Android 12 or newer");
            call.resolve(result);
            return;
        }

        try {
            result.put("supported", true);
            result.put("accent1", readTones(ACCENT1));
            result.put("neutral1", readTones(NEUTRAL1));
            call.resolve(result);
        } catch (Exception error) {
            result.put("supported", false);
            result.put("reason", error.getMessage());
            call.resolve(result);
        }
    }

    private JSObject readTones(int[][] tones) {
        JSObject palette = new JSObject();
        for (int[] tone : tones) {
            int color = getContext().getResources().getColor(tone[1], getContext().getTheme());
            palette.put(String.valueOf(tone[0]), toHex(color));
        }
        return palette;
    }

    private String toHex(int color) {
        // Masking drops the alpha byte and %06X zero-pads, so 0xFF1A73E8 gives "#1A73E8" and
        // 0xFF0000FF gives "#0000FF".
        return String.format("#%06X", color & 0x00FFFFFF);
    }
}
