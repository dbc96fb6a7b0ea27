/*
 * Supplies the rows of the schedule widget lists from a schedule cached in shared preferences,
 * keyed by date or by weekday. onCreate and onDataSetChanged rebuild classList through loadData,
 * which picks today's entries and joins back-to-back hours of the same class; getCount and
 * getViewAt then render that list. onDataSetChanged also starts at most one server fetch per
 * minute on a shared background thread. A successful fetch saves the new day into both preference
 * files and notifies both widget kinds, so onDataSetChanged runs again and loadData reads the
 * fresh copy.
 */
package com.fenrevio.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

class ScheduleWidgetItemFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = "ScheduleWidgetService";
    /**
     * A single worker shared by all factory instances, so fetches run one at a time and never on
     * the thread that asks for the list.
     */
    private static final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();
    /**
     * Epoch milliseconds of the last fetch start, shared by all instances; volatile so a value
     * written on one thread is seen by the next caller on another.
     */
    private static volatile long lastRefreshStartedAt = 0;

    private Context context;
    /**
     * Today's rows in display order; loadData rebuilds it in place and getCount and getViewAt read
     * it.
     */
    private List<ClassItem> classList = new ArrayList<>();

    /**
     * One schedule entry parsed from the stored JSON; endTime is widened when a following hour is
     * merged into it.
     */
    static class ClassItem {
        String courseName;
        String section;
        String room;
        String startTime;
        String endTime;
        boolean isCancelled;
        boolean isMakeup;
        boolean isExam;
        boolean isLabMidterm;
        boolean isManualScheduleItem;
    }

    /**
     * The intent is not read; only the context is kept, for preference reads and the package name
     * of row layouts.
     */
    public ScheduleWidgetItemFactory(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        loadData();
    }

    @Override
    public void onDataSetChanged() {
        // Reloads synchronously first, so the list shows cached data even when no fetch runs or
        // the fetch fails.
        loadData();

        long now = System.currentTimeMillis();
        // No fetch runs without a token or within 60 s of the last start: if a fetch starts at 0
        // s, a call at 30 s is skipped and one at 60 s may start. This also ends the cycle in
        // which a successful fetch notifies the widgets, which calls back here.
        if (getAuthToken(context) == null || now - lastRefreshStartedAt < 60_000L) {
            return;
        }
        // The stamp is set before the task runs, so a failed fetch still holds off the next one
        // for a minute.
        lastRefreshStartedAt = now;
        refreshExecutor.execute(() -> {
            // On failure nothing is notified and the list keeps the cached rows loaded above.
            if (!refreshFromServer()) {
                return;
            }
            // Notifying makes the system ask both widget kinds' lists for their data again, so
            // they pick up the schedule that was just saved.
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            int[] scheduleWidgetIds = widgetManager.getAppWidgetIds(
                    new ComponentName(context, ScheduleWidgetProvider.class));
            if (scheduleWidgetIds.length > 0) {
                widgetManager.notifyAppWidgetViewDataChanged(scheduleWidgetIds, R.id.schedule_list);
            }

            int[] unifiedWidgetIds = widgetManager.getAppWidgetIds(
                    new ComponentName(context, UnifiedWidgetProvider.class));
            if (unifiedWidgetIds.length > 0) {
                widgetManager.notifyAppWidgetViewDataChanged(unifiedWidgetIds, R.id.unified_list);
            }
        });
    }

    private void loadData() {
        // Cleared first, so a missing or unreadable schedule leaves an empty list rather than the
        // previous rows.
        classList.clear();

        String scheduleJson = getScheduleJson(context);
        if (scheduleJson == null) return;

        try {
            JSONObject scheduleObj = new JSONObject(scheduleJson);

            // Both formatters use the schedule's zone, so today's key follows that zone rather
            // than the device's; weekdays use US names such as Mon.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.US);
            SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String scheduleTimezone = getScheduleTimezone(context);
            if (scheduleTimezone != null) {
                sdf.setTimeZone(TimeZone.getTimeZone(scheduleTimezone));
                dateSdf.setTimeZone(TimeZone.getTimeZone(scheduleTimezone));
            }
            Date now = new Date();
            String currentDay = sdf.format(now);
            String currentDate = dateSdf.format(now);

            JSONArray todayClasses = null;
            // A key for today's exact date wins over the recurring weekday key, so a saved day
            // replaces the weekly pattern.
            if (scheduleObj.has(currentDate)) {
                todayClasses = scheduleObj.getJSONArray(currentDate);
            } else if (scheduleObj.has(currentDay)) {
                todayClasses = scheduleObj.getJSONArray(currentDay);
            }

            if (todayClasses != null) {
                List<ClassItem> rawClasses = new ArrayList<>();
                for (int i = 0; i < todayClasses.length(); i++) {
                    JSONObject item = todayClasses.getJSONObject(i);
                    ClassItem classItem = new ClassItem();
                    // shortName is preferred and courseName is the fallback; missing text fields
                    // become empty strings, which the equals checks below compare.
                    classItem.courseName = item.optString("shortName", item.optString("courseName", ""));
                    classItem.section = item.optString("section", "");
                    classItem.room = item.optString("room", "");
                    classItem.startTime = item.optString("startTime", "");
                    classItem.endTime = item.optString("endTime", "");
                    classItem.isCancelled = item.optBoolean("isCancelled", false);
                    classItem.isMakeup = item.optBoolean("isMakeup", false);
                    classItem.isExam = item.optBoolean("isExam", false);
                    classItem.isLabMidterm = item.optBoolean("isLabMidterm", false);
                    classItem.isManualScheduleItem = item.optBoolean("isManualScheduleItem", false);
                    rawClasses.add(classItem);
                }

                // Consecutive class merging logic (only for regular classes)
                for (ClassItem current : rawClasses) {
                    // Exams and manual items are added unchanged; they never absorb other entries
                    // and are never absorbed themselves.
                    if (current.isExam || current.isManualScheduleItem) {
                        classList.add(current);
                        continue;
                    }

                    ClassItem lastClass = null;
                    // Scan the entire merged list from the top
                    for (ClassItem existing : classList) {
                        // ONLY consider regular classes for merging
                        if (existing.isExam || existing.isManualScheduleItem) continue;

                        // A regular entry joins an earlier kept row with the same course, section
                        // and cancelled flag whose end text equals its start. For example,
                        // 09:00–10:00 followed by 10:00–11:00 becomes one row, 09:00–11:00. The
                        // scan covers the whole list, so the match need not be the row just above.
                        if (existing.courseName.equals(current.courseName) &&
                                existing.section.equals(current.section) &&
                                existing.isCancelled == current.isCancelled &&
                                existing.endTime.equals(current.startTime)) {
                            lastClass = existing;
                            break;
                        }
                    }

                    if (lastClass != null) {
                        // The merged row keeps the first entry's room and flags.
                        lastClass.endTime = current.endTime; // Absorb consecutive hour
                    } else {
                        classList.add(current); // Always add non-consecutive or broken back-to-back classes separately
                    }
                }
            }
        } catch (Exception e) {
            // A parse error keeps whatever rows were added before it.
            Log.e(TAG, "Error parsing widget_full_schedule", e);
        }
    }

    private boolean refreshFromServer() {
        final String token = getAuthToken(context);
        if (token == null) return false;

        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://www.campus-app.example/api/widget");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            // Three-second connect and read limits keep one slow fetch from holding the shared
            // worker for long.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);

            int statusCode = conn.getResponseCode();
            // A rejected token counts as success, so the widgets are notified and redraw after the
            // stored state is cleared.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                    statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                WidgetUtils.clearUnauthorizedState(context);
                return true;
            }
            if (statusCode != HttpURLConnection.HTTP_OK) return false;

            StringBuilder result = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Line breaks are dropped, which leaves the JSON unchanged in meaning.
                    result.append(line);
                }
            }

            JSONObject responseJson = new JSONObject(result.toString());
            JSONArray scheduleArray = responseJson.optJSONArray("schedule");
            // Without a schedule array nothing is saved and the cache is kept.
            if (scheduleArray == null) return false;

            // The fallback zone is the same ID that getScheduleTimezone falls back to.
            String scheduleTimezone = responseJson.optString("scheduleTimezone", "Asia/Karachi");
            // If the server sends no date, the device's current date is used, formatted in the
            // schedule's time zone, as loadData looks it up.
            SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            serverDateFormat.setTimeZone(TimeZone.getTimeZone(scheduleTimezone));
            String serverDate = responseJson.optString("scheduleDate", serverDateFormat.format(new Date()));
            String existingScheduleJson = getScheduleJson(context);
            // The new day is merged into the stored object, so other date and weekday keys survive
            // and only the server's date key is replaced.
            JSONObject scheduleByDate = existingScheduleJson == null || existingScheduleJson.isEmpty()
                    ? new JSONObject()
                    : new JSONObject(existingScheduleJson);

            scheduleByDate.put(serverDate, scheduleArray);
            // The zone saved here is the one loadData later uses to choose today's key.
            saveScheduleJson(context, scheduleByDate.toString(), scheduleTimezone);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Schedule refresh skipped; keeping cached data: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early returns and the exception path.
                conn.disconnect();
            }
        }
    }

    /**
     * Writes the same schedule and zone to both preference files, so every reader finds identical
     * values whichever file it checks first; apply writes to disk asynchronously.
     */
    private static void saveScheduleJson(Context context, String scheduleJson, String timezone) {
        context.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
                .edit()
                .putString("widget_full_schedule", scheduleJson)
                .putString("widget_schedule_timezone", timezone)
                .apply();
        context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
                .edit()
                .putString("_cap_widget_full_schedule", scheduleJson)
                .putString("_cap_widget_schedule_timezone", timezone)
                .apply();
    }

    /**
     * Checks CapacitorStorage before Preferences, and falls back to the fixed zone ID that the
     * fetch also uses when both are missing or empty.
     */
    private static String getScheduleTimezone(Context context) {
        SharedPreferences capPrefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        String timezone = capPrefs.getString("_cap_widget_schedule_timezone", null);
        if (timezone != null && !timezone.isEmpty()) {
            return timezone;
        }
        SharedPreferences nativePrefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        timezone = nativePrefs.getString("widget_schedule_timezone", null);
        return timezone == null || timezone.isEmpty() ? "Asia/Karachi" : timezone;
    }

    /**
     * Returns the first non-empty token, checking the files in the order listed and, within each
     * file, the keys in the order listed; null means no fetch is attempted.
     */
    private static String getAuthToken(Context context) {
        String[] prefsFiles = new String[] {
                "CapacitorStorage",
                "Preferences",
                context.getPackageName() + "_preferences"
        };
        String[] keys = new String[] {
                "widget_api_credential",
                "_cap_widget_api_credential",
                "_cap_widget_auth_token",
                "widget_auth_token"
        };
        for (String prefsName : prefsFiles) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            for (String key : keys) {
                String token = prefs.getString(key, null);
                if (token != null && !token.isEmpty()) return token;
            }
        }
        return null;
    }

    /**
     * Uses the same search order as getAuthToken: CapacitorStorage, then Preferences, then the
     * default preferences file, with the _cap key before the plain one in each.
     */
    private static String getScheduleJson(Context context) {
        String[] prefsFiles = new String[] {
                "CapacitorStorage",
                "Preferences",
                context.getPackageName() + "_preferences"
        };
        String[] keys = new String[] { "_cap_widget_full_schedule", "widget_full_schedule" };
        for (String prefsName : prefsFiles) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            for (String key : keys) {
                String value = prefs.getString(key, null);
                if (value != null && !value.isEmpty()) return value;
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        classList.clear();
    }

    @Override
    public int getCount() {
        return classList.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Guards against a position past the end if the list shrank after getCount.
        if (position >= classList.size()) return null;

        ClassItem item = classList.get(position);
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.schedule_widget_item);

        String timeRange = item.startTime;
        // The end time is shown only when present, so a row without one shows just its start.
        if (item.endTime != null && !item.endTime.trim().isEmpty()) {
            timeRange += " - " + item.endTime;
        }

        row.setTextViewText(R.id.time_text, timeRange);
        
        // Strips Unicode symbol characters (category So, which covers most emoji) and unassigned
        // code points (Cn), then trims.
        String cleanName = item.courseName != null ? item.courseName.replaceAll("[\\p{So}\\p{Cn}]", "").trim() : item.courseName;
        // At most one tag is added, in this order of priority: cancelled, exam, makeup, lab
        // midterm. An exam prefix or lab tag that is already in the name is not repeated.
        if (item.isCancelled) {
            cleanName += " (CANCELLED)";
        } else if (item.isExam) {
            if (!cleanName.startsWith("EXAM: ")) cleanName = "EXAM: " + cleanName;
        } else if (item.isMakeup) {
            cleanName += " (MAKEUP)";
        } else if (item.isLabMidterm && !cleanName.contains("LAB MID")) {
            cleanName += " (LAB MID)";
        }
        row.setTextViewText(R.id.course_text, cleanName);
        row.setTextViewText(R.id.section_text, item.section);

        // The room is hidden when it is blank or reads null, TBA or TBD in any letter case.
        if (item.room != null && !item.room.trim().isEmpty() && !item.room.trim().equalsIgnoreCase("null") && !item.room.trim().equalsIgnoreCase("TBA") && !item.room.trim().equalsIgnoreCase("TBD")) {
            row.setTextViewText(R.id.room_text, item.room);
            row.setViewVisibility(R.id.room_text, View.VISIBLE);
        } else {
            row.setViewVisibility(R.id.room_text, View.GONE);
        }

        // Empty fill-in intent for item clicks
        Intent fillInIntent = new Intent();
        // The fill-in adds no extras, so a tap on any row sends no row-specific data.
        row.setOnClickFillInIntent(R.id.widget_item_root, fillInIntent);

        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the system show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single schedule_widget_item layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and hasStableIds is false, because merging can shift which entry sits
        // at each position.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
