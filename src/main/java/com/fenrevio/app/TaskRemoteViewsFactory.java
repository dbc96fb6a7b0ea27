/*
 * Feeds the task widget lists from a JSON task cache kept by WidgetUtils and refreshes that cache
 * over HTTP. Each onDataSetChanged call rebuilds the list from the cache at once, then may queue
 * refreshFromServer on one background thread shared by all instances. A successful fetch, or a
 * 401/403 response, notifies both widget providers. That notification leads back to
 * onDataSetChanged, which re-reads the cache. The static timestamp limits fetches to one a minute
 * across all factories in the process.
 */
package com.fenrevio.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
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

/**
 * Provides data to the lists in the task widgets.
 * Loads tasks from cached JSON data and refreshes that cache from the server.
 */
class TaskRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String TAG = "TaskRemoteViewsFactory";
    /**
     * A single thread runs fetches one after another, so two refreshes never write the cache at
     * the same time.
     */
    private static final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set when a fetch is queued, not when it succeeds, so a failed fetch still blocks the next
     * one for 60 seconds.
     */
    private static volatile long lastRefreshStartedAt = 0;

    private Context context;
    /**
     * Replaced as a whole by loadFromCache and never changed in place, so getCount and getViewAt
     * always see one complete list.
     */
    private List<JSONObject> tasks = new ArrayList<>();

    TaskRemoteViewsFactory(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        loadFromCache();
    }

    @Override
    public void onDataSetChanged() {
        // Show the cached tasks first, then refresh in the background at most once a minute.
        loadFromCache();

        String token = getAuthToken();
        long now = System.currentTimeMillis();
        // The notify call at the end of a refresh re-enters this method within the minute, so this
        // check also stops that call from starting another fetch.
        if (token == null || now - lastRefreshStartedAt < 60_000) {
            return;
        }

        lastRefreshStartedAt = now;
        refreshExecutor.execute(this::refreshFromServer);
    }

    @Override
    public void onDestroy() {
        // Do NOT shutdown — executor is static and shared across all Factory instances.
    }

    @Override
    public int getCount() { return tasks.size(); }

    @Override
    public RemoteViews getViewAt(int position) {
        // Returns null past the end because the list can shrink between getCount and this call
        // after a cache reload.
        if (position >= tasks.size()) return null;

        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_task_item);
        try {
            JSONObject task = tasks.get(position);
            String title = task.optString("title", "Task");
            // Strip symbol characters such as emojis
            title = title.replaceAll("[\\p{So}\\p{Cn}]", "").trim();
            row.setTextViewText(R.id.task_title, title);
            row.setTextViewText(R.id.task_check, "\u25CB"); // ○

            // Due date
            String dueDate = task.optString("dueDate", "");
            if (!dueDate.isEmpty()) {
                try {
                    // Accepts only values with milliseconds and a literal Z; a value such as
                    // "...T14:30:00.000Z" shows as 15:30 on a device one hour ahead of UTC, while
                    // one without milliseconds fails to parse and leaves the due text blank.
                    SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    isoFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date due = isoFmt.parse(dueDate);
                    SimpleDateFormat localFmt = new SimpleDateFormat("MMM dd, HH:mm", Locale.US);
                    localFmt.setTimeZone(TimeZone.getDefault());
                    row.setTextViewText(R.id.task_due, localFmt.format(due));
                } catch (Exception e) {
                    row.setTextViewText(R.id.task_due, "");
                }
            } else {
                row.setTextViewText(R.id.task_due, "");
            }

            // Set extras for the checkbox circle
            Intent fillIn = new Intent();
            // getString throws when "id" is absent, so that row keeps its title and due text but
            // gets no click fill-in.
            fillIn.putExtra("com.fenrevio.app.EXTRA_TASK_ID", task.getString("id"));
            row.setOnClickFillInIntent(R.id.task_check, fillIn);
        } catch (Exception e) {
            Log.e(TAG, "getViewAt error", e);
        }
        return row;
    }

    @Override public RemoteViews getLoadingView() { return null; }
    @Override public int getViewTypeCount() { return 1; }
    /**
     * Positions serve as IDs, which is why hasStableIds reports false.
     */
    @Override public long getItemId(int position) { return position; }
    @Override public boolean hasStableIds() { return false; }

    private void loadFromCache() {
        // Clearing first means a missing, empty or unparsable cache gives an empty list rather
        // than stale rows.
        tasks = new ArrayList<>();
        List<JSONObject> parsedTasks = new ArrayList<>();
        String json = WidgetUtils.getCachedTasksJson(context);

        if (json == null || json.isEmpty()) {
            return;
        }

        try {
            // A bare array is read as it is; an object gives its "tasks" array.
            JSONArray arr = json.trim().startsWith("[")
                    ? new JSONArray(json)
                    : new JSONObject(json).optJSONArray("tasks");
            if (arr == null) {
                return;
            }
            for (int i = 0; i < arr.length(); i++) {
                // getJSONObject throws on any non-object element, and tasks is only assigned after
                // the loop, so one bad element empties the whole list.
                parsedTasks.add(arr.getJSONObject(i));
            }
            tasks = parsedTasks;
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse cached tasks", e);
        }
    }

    private void refreshFromServer() {
        String token = getAuthToken();
        if (token == null) return;

        boolean updated = false;
        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://www.tasks-widget.example/api/widget");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                // A rejected credential counts as an update, so the widgets reload and show
                // whatever state the cleared storage now gives.
                WidgetUtils.clearUnauthorizedState(context);
                updated = true;
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                }

                String responseBody = sb.toString();
                JSONObject root = new JSONObject(responseBody);
                if (root.optJSONArray("tasks") != null) {
                    // The whole response body is stored as it is, which is the object form that
                    // loadFromCache reads through its "tasks" key.
                    WidgetUtils.saveCachedTasksJson(context, responseBody);
                    updated = true;
                }
            }
        } catch (Exception e) {
            // Timeouts, I/O errors and bad JSON all end here, leaving the cache untouched and
            // updated false unless a 401/403 was already handled.
            Log.w(TAG, "Network sync skipped/failed, keeping cached tasks: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }

        if (updated) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);

            int[] taskIds = mgr.getAppWidgetIds(new ComponentName(context, TaskWidgetProvider.class));
            // Each provider is notified only when it has placed widgets.
            if (taskIds.length > 0) mgr.notifyAppWidgetViewDataChanged(taskIds, R.id.task_list);

            int[] unifiedIds = mgr.getAppWidgetIds(new ComponentName(context, UnifiedWidgetProvider.class));
            if (unifiedIds.length > 0) mgr.notifyAppWidgetViewDataChanged(unifiedIds, R.id.unified_list);
        }
    }

    private String getAuthToken() {
        // Try multiple prefs files and key names
        String[] prefsFiles = {"CapacitorStorage", "Preferences", context.getPackageName() + "_preferences"};
        String[] keys = {"widget_api_credential", "_cap_widget_api_credential", "_cap_widget_auth_token", "widget_auth_token"};
        
        // The outer loop sets the priority: any key in an earlier preferences file wins over every
        // key in a later file. Empty strings are skipped.
        for (String pf : prefsFiles) {
            SharedPreferences prefs = context.getSharedPreferences(pf, Context.MODE_PRIVATE);
            for (String key : keys) {
                String value = prefs.getString(key, null);
                if (value != null && !value.isEmpty()) return value;
            }
        }
        return null;
    }
}
