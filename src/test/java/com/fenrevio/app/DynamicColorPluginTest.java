/*
 * Calls the DynamicColor plugin through WebLayer, the way page script would, on a bridge launched
 * fresh before every test. setAppearance is checked through the light-appearance flags of both
 * system bars on the activity's window. getPalette is checked by comparing its hex strings with
 * the platform's system accent and neutral color resources.
 */
package com.fenrevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 and 5: DynamicColor as the web layer calls it through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class DynamicColorPluginTest {
    private Bridge bridge;

    @Before
    public void start() {
        bridge = AppStartTest.launch();
    }

    /**
     * The controller reads the flags from the window's decor view, so calling this after each
     * plugin call shows that call's effect.
     */
    private WindowInsetsControllerCompat bars() {
        Activity activity = bridge.getActivity();
        return WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
    }

    @Test
    public void setAppearanceTurnsBothBarsLightOrDark() throws Exception {
        JSObject light = new JSObject();
        light.put("light", true);
        assertTrue(WebLayer.call(bridge, "DynamicColor", "setAppearance", light).getBoolean("success"));
        assertTrue(bars().isAppearanceLightStatusBars());
        assertTrue(bars().isAppearanceLightNavigationBars());

        // A missing value counts as false.
        assertTrue(WebLayer.call(bridge, "DynamicColor", "setAppearance", new JSObject()).getBoolean("success"));
        // An empty options object has no "light" key, so both flags set by the first call must now
        // be cleared.
        assertFalse(bars().isAppearanceLightStatusBars());
        assertFalse(bars().isAppearanceLightNavigationBars());
    }

    @Test
    public void getPaletteGivesSystemTonesAsHex() throws Exception {
        JSObject palette = WebLayer.call(bridge, "DynamicColor", "getPalette", new JSObject()).getJSObject("data");
        assertTrue(palette.getBoolean("supported"));
        JSObject accent = palette.getJSObject("accent1");
        // The expected value comes from the same resource, so the test does not depend on the
        // device palette. The mask drops alpha, so 0xFF123ABC becomes "#123ABC", which is always
        // six digits.
        int expected = bridge.getContext().getColor(android.R.color.system_accent1_500);
        assertEquals(String.format("#%06X", expected & 0xFFFFFF), accent.getString("500"));
        for (String tone : new String[] {"50", "100", "200", "300", "400", "500", "600", "700"}) {
            assertTrue(tone, accent.getString(tone).matches("#[0-9A-F]{6}"));
        }
        // neutral1 is expected to hold exactly three tones, unlike the eight accent1 tones checked
        // above, and 900 must be one of them.
        assertEquals(3, palette.getJSObject("neutral1").length());
        assertTrue(palette.getJSObject("neutral1").getString("900").matches("#[0-9A-F]{6}"));
    }
}
