/*
 * Expects the offline QA build, whose package name ends in offlineqa. In that build the
 * PushNotifications plugin must refuse register with a fixed message, while another of its
 * methods, listChannels, still succeeds.
 */
package com.fenrevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: runs in the offline-QA build (mvn test -Pofflineqa), package com.fenrevio.app.offlineqa. */
@RunWith(RobolectricTestRunner.class)
public class OfflineQaPushTest {

    @Test
    public void pushRegistrationIsRejectedAndOtherMethodsAreInherited() throws Exception {
        Bridge bridge = AppStartTest.launch();
        assertEquals("com.fenrevio.app.offlineqa", bridge.getContext().getPackageName());

        // A refused call still gets an answer: success is false and the reason is under
        // error.message.
        JSObject register = WebLayer.call(bridge, "PushNotifications", "register", new JSObject());
        assertFalse(register.getBoolean("success"));
        assertEquals("Push registration is disabled in the isolated offline QA app",
            register.getJSObject("error").getString("message"));

        JSObject channels = WebLayer.call(bridge, "PushNotifications", "listChannels", new JSObject());
        assertEquals(true, channels.getBoolean("success"));
    }
}
