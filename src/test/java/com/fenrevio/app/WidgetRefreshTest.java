/*
 * Places one task, one schedule and one unified widget and stores the translucent style, then
 * checks that the web layer's refreshWidgets and an FCM push with action widget_refresh each
 * rebuild all three, and that a logout push clears the cached tasks and the outbox account.
 */
package com.fenrevio.app;

import static com.fenrevio.app.HomeScreen.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 11: the web layer's refreshWidgets, and push messages to the widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshTest {
    /**
     * Ids of the three widgets placed in placeAllThree, each checked by assertAllRebuilt.
     */
    private static final int[] WIDGETS = {1, 2, 3};

    @Before
    public void placeAllThree() throws Exception {
        HomeScreen.place(TaskWidgetProvider.class, 1);
        HomeScreen.place(ScheduleWidgetProvider.class, 2);
        HomeScreen.place(UnifiedWidgetProvider.class, 3);
        // Stored after placing, so the translucent background that assertAllRebuilt expects comes
        // from a build that read this setting.
        store("widget_transparency", "translucent");
    }

    private static void assertAllRebuilt() {
        for (int id : WIDGETS) {
            assertEquals(R.drawable.widget_bg_translucent,
                shadowOf(HomeScreen.view(id).getBackground()).getCreatedFromResId());
        }
    }

    /** Delivers an FCM data message to the app's declared messaging service. */
    private static void push(String action) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("google.message_id", "m-" + action).putExtra("from", "fenrevio").putExtra("action", action);
        // The service is created and handed the intent directly; HomeScreen.idle then lets queued
        // work finish before the asserts.
        Robolectric.buildService(FenrevioFirebaseMessagingService.class, message).create().get().handleIntent(message);
        HomeScreen.idle();
    }

    @Test
    public void refreshWidgetsRebuildsEveryPlacedWidget() throws Exception {
        Bridge bridge = AppStartTest.launch();
        JSObject answer = WebLayer.call(bridge, "WidgetBridge", "refreshWidgets", new JSObject());
        assertTrue(answer.getJSObject("data").getBoolean("success"));
        assertAllRebuilt();
    }

    @Test
    public void aPushWithAnActionRefreshesTheWidgets() {
        push("widget_refresh");
        assertAllRebuilt();
    }

    @Test
    public void aLogoutPushClearsTheStoredWidgetState() {
        store("widget_api_credential", HomeScreen.TOKEN);
        store("widget_account_id", "acct-1");
        store("widget_cached_tasks", "[{\"id\":\"t1\",\"title\":\"Essay\"}]");
        push("logout");
        // After logout both the cached tasks and the account the outbox belongs to read back as
        // null.
        assertNull(WidgetUtils.getCachedTasksJson(HomeScreen.context()));
        assertNull(WidgetCompletionOutbox.account(HomeScreen.context()));
    }
}
