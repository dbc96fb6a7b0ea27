/*
 * Places the schedule widget through HomeScreen and checks its header and rows against schedules
 * stored as JSON in the app's Capacitor store. Entries are keyed either by ISO date or by short
 * English weekday. The widget is given a fixed zone, so the tests build today's keys in that zone
 * rather than in the machine's. Before each test the factories' refresh stamp is cleared, so a
 * refresh may start. The last test also starts the test servers and stores a token, then waits for
 * the background refresh to write merged data under the prefixed store key.
 */
package com.fenrevio.app;

import static com.fenrevio.app.HomeScreen.store;
import static com.fenrevio.app.HomeScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RemoteViewsService;

import com.fenrevio.stubs.StubServer;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: the schedule widget on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleWidgetTest {
    /** A zone whose day often differs from the machine's. */
    private static final String ZONE = "Pacific/Kiritimati";
    /**
     * Both keys come from the zone's date: if that date is a Tuesday, the weekday key is "Tue" and
     * the date key is its yyyy-MM-dd form. Locale.US keeps the weekday in English whatever the
     * default locale is.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneId.of(ZONE));
    private static final String WEEKDAY = TODAY.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US);

    @Before
    public void start() throws Exception {
        HomeScreen.freshProcess();
        store("_cap_widget_schedule_timezone", ZONE);
    }

    /**
     * Builds one class entry by concatenating strings; a null flag adds no boolean key, and any
     * other flag becomes that key set to true.
     */
    private static String item(String name, String start, String end, String room, String flag) {
        return "{\"courseName\":\"" + name + "\",\"section\":\"A\",\"startTime\":\"" + start + "\",\"endTime\":\"" + end
            + "\",\"room\":\"" + room + "\"" + (flag == null ? "" : ",\"" + flag + "\":true") + "}";
    }

    private static List<View> rows(View widget) {
        return HomeScreen.rows(widget, R.id.schedule_list, HomeScreen.factory(ScheduleWidgetService.class));
    }

    @Test
    public void showsTodaysClassesMergedAndLabelled() throws Exception {
        store("widget_full_schedule", "{\"" + WEEKDAY + "\":[" + item("Weekly", "08:00", "09:00", "R1", null) + "],\"" + TODAY + "\":["
            + item("Physics", "09:00", "10:00", "R-101", null) + "," + item("Physics", "10:00", "11:00", "R-101", null) + ","
            + item("Physics", "11:00", "12:00", "R-101", null) + "," + item("Math", "12:00", "13:00", "TBA", "isExam") + ","
            + item("Math", "13:00", "14:00", "null", "isExam") + "," + item("Chem", "14:00", "15:00", "", "isCancelled") + ","
            + item("Bio", "15:00", "16:00", "B2", "isMakeup") + "," + item("Lab", "16:00", "17:00", "L1", "isLabMidterm") + "]}");
        View widget = HomeScreen.place(ScheduleWidgetProvider.class, 5);
        // The header day and date follow the device clock and default locale, not the configured
        // zone, so they are computed from new Date().
        assertEquals(new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date()), text(widget, R.id.day_text));
        assertEquals(new SimpleDateFormat("MMM d", Locale.getDefault()).format(new Date()), text(widget, R.id.date_text));

        List<View> rows = rows(widget);
        // Three back-to-back Physics entries in the same room become one 09:00 - 12:00 row, while
        // the two Math exam entries stay as separate rows. The weekday entry is not shown because
        // a date entry exists for today. Rooms of "TBA", the text "null" and empty are hidden
        // (null column), and the flags become an EXAM prefix or a bracketed suffix.
        String[][] expected = {
            {"09:00 - 12:00", "Physics", "R-101"}, {"12:00 - 13:00", "EXAM: Math", null},
            {"13:00 - 14:00", "EXAM: Math", null}, {"14:00 - 15:00", "Chem (CANCELLED)", null},
            {"15:00 - 16:00", "Bio (MAKEUP)", "B2"}, {"16:00 - 17:00", "Lab (LAB MID)", "L1"},
        };
        assertEquals(expected.length, rows.size());
        for (int i = 0; i < expected.length; i++) {
            View row = rows.get(i);
            assertEquals(expected[i][0], text(row, R.id.time_text));
            assertEquals(expected[i][1], text(row, R.id.course_text));
            assertEquals("A", text(row, R.id.section_text));
            View room = row.findViewById(R.id.room_text);
            // The course text is the failure message, so a bad row names itself; a null expected
            // room means the room view must be GONE.
            assertEquals(expected[i][1], expected[i][2] == null ? View.GONE : View.VISIBLE, room.getVisibility());
            if (expected[i][2] != null) assertEquals(expected[i][2], text(row, R.id.room_text));
        }
    }

    @Test
    public void theWeekdayEntryServesWhenTodayHasNoDateEntry() throws Exception {
        // Only a weekday key and yesterday's date key exist, so no entry matches today's date and
        // the weekday list is used instead.
        store("widget_full_schedule", "{\"" + WEEKDAY + "\":[" + item("Weekly", "08:00", "09:00", "R1", null) + "],\""
            + TODAY.minusDays(1) + "\":[" + item("Yesterday", "08:00", "09:00", "R1", null) + "]}");
        List<View> rows = rows(HomeScreen.place(ScheduleWidgetProvider.class, 5));
        assertEquals(1, rows.size());
        assertEquals("Weekly", text(rows.get(0), R.id.course_text));
    }

    @Test
    public void refreshMergesTheServersDayIntoTheCache() throws Exception {
        StubServer servers = HomeScreen.servers();
        try {
            // An old cached day under a fixed past date, which the refreshed cache must keep
            // alongside the server's day.
            store("widget_full_schedule", "{\"2026-01-05\":[" + item("Old", "08:00", "09:00", "R1", null) + "]}");
            store("widget_api_credential", HomeScreen.TOKEN);
            View widget = HomeScreen.place(ScheduleWidgetProvider.class, 5);
            RemoteViewsService.RemoteViewsFactory factory = HomeScreen.factory(ScheduleWidgetService.class);
            // store() wrote the plain key, while the refresh writes the "_cap_" prefixed one, so
            // the prefixed key appearing shows the refresh has finished.
            HomeScreen.await(() -> HomeScreen.context().getSharedPreferences("CapacitorStorage", 0)
                .getString("_cap_widget_full_schedule", null) != null);
            String cached = HomeScreen.context().getSharedPreferences("CapacitorStorage", 0).getString("_cap_widget_full_schedule", null);
            // The new day is expected under today's date in Asia/Karachi, a different zone from
            // the one the widget was given.
            assertTrue(cached, cached.contains("2026-01-05") && cached.contains(LocalDate.now(ZoneId.of("Asia/Karachi")).toString()));

            // This factory was created before the refresh finished, so it must reload before its
            // rows are drawn.
            factory.onDataSetChanged();
            List<View> rows = HomeScreen.rows(widget, R.id.schedule_list, factory);
            assertEquals(1, rows.size());
            assertEquals("09:00 - 11:00", text(rows.get(0), R.id.time_text));
        } finally {
            servers.stop();
        }
    }
}
