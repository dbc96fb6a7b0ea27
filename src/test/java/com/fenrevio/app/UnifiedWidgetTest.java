/*
 * Places the unified widget, whose single list switches between a schedule tab and a tasks tab,
 * and checks tab switching, header actions and refresh across instances. Tab state is read from
 * the resource each tab's background was created from. A tab tap first shows a loading overlay,
 * which clears after the main looper advances half a second. Task rows come from
 * TaskWidgetService's factory, so completing one writes the same cache and outbox that the task
 * widget uses.
 */
package com.fenrevio.app;

import static com.fenrevio.app.HomeScreen.store;
import static com.fenrevio.app.HomeScreen.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 15: the two-tab unified widget, and completing a task from its tasks tab (job 13). */
@RunWith(RobolectricTestRunner.class)
public class UnifiedWidgetTest {

    /**
     * The resource id the view's background was created from; this tells the active tab drawable
     * from the inactive one.
     */
    private static int background(View widget, int id) {
        return shadowOf(widget.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void aTabTapShowsLoadingThenTheChosenList() throws Exception {
        store("widget_account_id", "acct-1");
        store("widget_cached_tasks", "[{\"id\":\"t1\",\"title\":\"Essay draft\"},{\"id\":\"t2\",\"title\":\"Lab report\"}]");
        View widget = HomeScreen.place(UnifiedWidgetProvider.class, 3);
        // No schedule is stored, so the schedule tab, active at placement, shows its empty text.
        assertEquals("No classes today", text(widget, R.id.empty_view));
        assertEquals(R.drawable.widget_tab_active, background(widget, R.id.tab_schedule));

        widget.findViewById(R.id.tab_tasks).performClick();
        HomeScreen.idle();
        assertEquals(View.VISIBLE, widget.findViewById(R.id.tab_loading).getVisibility());
        assertEquals("Loading tasks", text(widget, R.id.tab_loading_text));

        // Advancing the main looper 500 ms ends the loading state and switches the active tab.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, widget.findViewById(R.id.tab_loading).getVisibility());
        assertEquals("No upcoming tasks", text(widget, R.id.empty_view));
        assertEquals(R.drawable.widget_tab_active, background(widget, R.id.tab_tasks));
        assertEquals(R.drawable.widget_tab_inactive, background(widget, R.id.tab_schedule));
        widget.findViewById(R.id.btn_add).performClick();
        assertEquals("https://www.planner.example/?quickAdd=true",
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The tasks tab's rows complete through this widget's own template.
        List<View> rows = HomeScreen.rows(widget, R.id.unified_list, HomeScreen.factory(TaskWidgetService.class));
        assertEquals("Lab report", text(rows.get(1), R.id.task_title));
        rows.get(1).findViewById(R.id.task_check).performClick();
        HomeScreen.idle();
        assertEquals("[{\"id\":\"t1\",\"title\":\"Essay draft\"}]", WidgetUtils.getCachedTasksJson(HomeScreen.context()));
        assertEquals("[\"t2\"]", WidgetCompletionOutbox.pending(HomeScreen.context(), "acct-1").toString());
    }

    @Test
    public void refreshRebuildsEveryInstance() throws Exception {
        View first = HomeScreen.place(UnifiedWidgetProvider.class, 3);
        View second = HomeScreen.place(UnifiedWidgetProvider.class, 4);
        // Transparency is changed after both widgets are placed, so a tap on the first widget's
        // refresh must redraw both of them with the glass background.
        store("widget_transparency", "glass");
        first.findViewById(R.id.btn_refresh).performClick();
        HomeScreen.idle();
        // Looked up again by widget id, to read the view the manager holds after the refresh.
        assertEquals(R.drawable.widget_bg_glass, background(HomeScreen.view(3), R.id.widget_root));
        assertEquals(R.drawable.widget_bg_glass, background(HomeScreen.view(4), R.id.widget_root));
    }
}
