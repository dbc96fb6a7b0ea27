/*
 * Runs the task widget and its list factory against test servers that start before and stop after
 * each test, with the static refresh stamp cleared first. Rows come from the cached tasks JSON
 * that WidgetUtils reads, and the factory replaces that cache from the server when a token is
 * stored. Tapping a row's check removes the row from the cache at once and queues its id in
 * WidgetCompletionOutbox under the stored account until the server acknowledges it. A rejected
 * token clears the stored widget state, and a second refresh within a minute is skipped.
 */
package com.fenrevio.app;

import static com.fenrevio.app.HomeScreen.await;
import static com.fenrevio.app.HomeScreen.store;
import static com.fenrevio.app.HomeScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RemoteViewsService;

import com.fenrevio.stubs.StubServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 12 and 13: the task widget on the home screen, and completing a task from it. */
@RunWith(RobolectricTestRunner.class)
public class TaskWidgetTest {
    private StubServer servers;

    @Before
    public void start() throws Exception {
        HomeScreen.freshProcess();
        servers = HomeScreen.servers();
    }

    @After
    public void stop() {
        servers.stop();
    }

    /**
     * The task cache as WidgetUtils reads it; it becomes null once the widget state is cleared.
     */
    private static String cache() {
        return WidgetUtils.getCachedTasksJson(HomeScreen.context());
    }

    @Test
    public void showsCachedTasksAndRefreshesThemFromTheServer() throws Exception {
        store("widget_cached_tasks", "[{\"id\":\"c1\",\"title\":\"Essay \uD83D\uDCDA\",\"dueDate\":\"2026-12-20T09:30:00.000Z\"},{\"id\":\"c2\",\"title\":\"Quiz\"}]");
        store("widget_transparency", "opaque");
        View widget = HomeScreen.place(TaskWidgetProvider.class, 7);
        assertEquals(R.drawable.widget_bg_opaque, shadowOf(widget.getBackground()).getCreatedFromResId());

        List<View> rows = HomeScreen.rows(widget, R.id.task_list, HomeScreen.factory(TaskWidgetService.class));
        assertEquals(2, rows.size());
        // The stored title has characters after "Essay", but the title view is expected to show
        // only "Essay".
        assertEquals("Essay", text(rows.get(0), R.id.task_title));
        // Only the "Dec 20, " prefix is checked, so the rest of the format, such as the time, is
        // left free.
        assertTrue(text(rows.get(0), R.id.task_due).startsWith("Dec 20, "));
        assertEquals("\u25CB", text(rows.get(1), R.id.task_check));
        // A task with no dueDate gets empty due text.
        assertEquals("", text(rows.get(1), R.id.task_due));

        // Header: logo and add open the planner in this app, refresh rebuilds the widget.
        widget.findViewById(R.id.btn_add).performClick();
        Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://www.planner.example/?quickAdd=true", add.getDataString());
        // setPackage limits the intent to this app, so only this app can handle it.
        assertEquals(HomeScreen.context().getPackageName(), add.getPackage());
        widget.findViewById(R.id.btn_refresh).performClick();
        // The first broadcast sent in this test is expected to be the provider's refresh action.
        assertEquals(TaskWidgetProvider.ACTION_REFRESH, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // With a token, the list comes from the tasks server (done tasks stay away).
        store("widget_api_credential", HomeScreen.TOKEN);
        RemoteViewsService.RemoteViewsFactory factory = HomeScreen.factory(TaskWidgetService.class);
        // The server's titles differ from the cached ones, so seeing one of them in the cache
        // means the refresh has replaced it.
        await(() -> cache().contains("Lab report"));
        factory.onDataSetChanged();
        rows = HomeScreen.rows(widget, R.id.task_list, factory);
        assertEquals(2, rows.size());
        assertEquals("Essay draft", text(rows.get(0), R.id.task_title));
        assertEquals("Lab report", text(rows.get(1), R.id.task_title));
    }

    @Test
    public void refreshRunsAtMostOnceAMinute() throws Exception {
        store("widget_api_credential", HomeScreen.TOKEN);
        RemoteViewsService.RemoteViewsFactory factory = HomeScreen.factory(TaskWidgetService.class);
        // Saved to Capacitor's store last.
        await(() -> HomeScreen.context().getSharedPreferences("CapacitorStorage", 0).contains("_cap_widget_cached_tasks"));
        // After the first refresh lands, the cache is overwritten with an empty list. A second
        // onDataSetChanged within the minute must not fetch again, so after half a second the list
        // is still empty and the factory has no rows.
        WidgetUtils.saveCachedTasksJson(HomeScreen.context(), "[]");
        factory.onDataSetChanged();
        Thread.sleep(500);
        HomeScreen.idle();
        assertEquals("[]", cache());
        assertEquals(0, factory.getCount());
    }

    @Test
    public void aRejectedTokenClearsTheStoredWidgetState() throws Exception {
        // A token the server rejects, together with an account id and cached tasks, all of which
        // are expected to be cleared.
        store("widget_api_credential", "expired-token");
        store("widget_account_id", "acct-1");
        store("widget_cached_tasks", "[{\"id\":\"c1\",\"title\":\"Essay\"}]");
        HomeScreen.factory(TaskWidgetService.class);
        await(() -> cache() == null);
        assertNull(WidgetCompletionOutbox.account(HomeScreen.context()));
    }

    @Test
    public void tappingARowsCircleCompletesTheTaskOnTheServer() throws Exception {
        store("widget_account_id", "acct-1");
        // The cache is an object with an extra stale field, so the test can check that a tap
        // rewrites only the tasks array.
        store("widget_cached_tasks", "{\"tasks\":[{\"id\":\"t1\",\"title\":\"Essay draft\"},{\"id\":\"t2\",\"title\":\"Lab report\"}],\"stale\":true}");
        View widget = HomeScreen.place(TaskWidgetProvider.class, 7);
        RemoteViewsService.RemoteViewsFactory factory = HomeScreen.factory(TaskWidgetService.class);
        List<View> rows = HomeScreen.rows(widget, R.id.task_list, factory);
        // The token is stored only after the factory has loaded, so the factory has not refreshed
        // from the server before the tap.
        store("widget_api_credential", HomeScreen.TOKEN);
        rows.get(0).findViewById(R.id.task_check).performClick();
        HomeScreen.idle();
        // The row goes at once; the cache keeps its shape.
        assertEquals("{\"tasks\":[{\"id\":\"t2\",\"title\":\"Lab report\"}],\"stale\":true}", cache());
        // The planner acknowledges, and the tasks server no longer lists the task.
        await(() -> WidgetCompletionOutbox.pending(HomeScreen.context(), "acct-1").length() == 0);
        // Clearing the stamp again lets this onDataSetChanged refresh at once instead of being
        // throttled; the refreshed cache no longer has the stale field.
        HomeScreen.freshProcess();
        factory.onDataSetChanged();
        await(() -> !cache().contains("stale"));
        assertEquals("{\"tasks\":[{\"id\":\"t2\",\"title\":\"Lab report\"}]}", cache());
    }

    @Test
    public void completionWaitsInTheOutboxWithoutTokenAndIsIgnoredWithoutAccount() throws Exception {
        String tasks = "[{\"id\":\"t1\",\"title\":\"Essay draft\"}]";
        store("widget_cached_tasks", tasks);
        View widget = HomeScreen.place(TaskWidgetProvider.class, 7);
        View circle = HomeScreen.rows(widget, R.id.task_list, HomeScreen.factory(TaskWidgetService.class))
            .get(0).findViewById(R.id.task_check);
        circle.performClick();
        HomeScreen.idle();
        // With no account id stored, the tap is ignored and the cache keeps its text.
        assertEquals(tasks, cache());

        store("widget_account_id", "acct-1");
        circle.performClick();
        HomeScreen.idle();
        // With an account but no token, the row is removed locally and its id waits in that
        // account's outbox.
        assertEquals("[]", cache());
        assertEquals("[\"t1\"]", WidgetCompletionOutbox.pending(HomeScreen.context(), "acct-1").toString());
    }
}
