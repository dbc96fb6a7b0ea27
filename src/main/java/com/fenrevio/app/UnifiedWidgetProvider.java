/*
 * Drives a two-tab widget whose one list shows the schedule or the tasks, chosen per instance by a
 * widget_tab_ entry in the Preferences file that defaults to SCHEDULE. updateAppWidget reads that
 * state, binds the list to ScheduleWidgetService or TaskWidgetService, styles the tabs and wires
 * tab, header and row click targets. A tab switch in onReceive stores the new tab with a
 * generation counter and loading deadline, shows a loading view at once, and 500 ms later clears
 * the flag and rebuilds unless a newer switch came in. Completion taps on the tasks tab take the
 * same outbox, cache and PATCH path as TaskWidgetProvider.
 */
package com.fenrevio.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnifiedWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_COMPLETE = "com.fenrevio.app.ACTION_COMPLETE";
    public static final String ACTION_SWITCH_TAB = "com.fenrevio.app.ACTION_SWITCH_TAB";
    public static final String ACTION_REFRESH  = "com.fenrevio.app.ACTION_REFRESH";
    public static final String EXTRA_TAB = "com.fenrevio.app.EXTRA_TAB";

    private static final String TAG = "UnifiedWidgetProvider";

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used to run the delayed step of a tab switch after onReceive has
     * returned.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, id);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Only reads tab state and never writes preferences, so it can be called repeatedly; onReceive
     * calls it once to show the spinner and again to reveal the list.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.unified_widget);

        // ── 1. Background ─────────────────────────────────────────────────────
        int bgResource = WidgetUtils.getWidgetBackgroundResource(context);
        views.setInt(R.id.widget_root, "setBackgroundResource", bgResource);

        // ── 2. Determine active tab ───────────────────────────────────────────
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // Any stored value other than TASKS, compared without case, falls through to the schedule
        // branch, as does a missing value.
        String activeTab = prefs.getString("widget_tab_" + appWidgetId, "SCHEDULE");
        long loadingUntil = prefs.getLong("widget_tab_loading_until_" + appWidgetId, 0);
        // The spinner needs both the flag and an unexpired deadline: a switch at time t sets the
        // deadline to t + 1500 ms, so if the delayed step never clears the flag, any rebuild after
        // that deadline still hides the spinner.
        boolean showLoading = prefs.getBoolean("widget_tab_loading_" + appWidgetId, false) && loadingUntil > System.currentTimeMillis();
        // The spinner and the list swap visibility, so exactly one of them is shown.
        views.setViewVisibility(R.id.tab_loading, showLoading ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.unified_list, showLoading ? View.GONE : View.VISIBLE);
        views.setTextViewText(
                R.id.tab_loading_text,
                "TASKS".equalsIgnoreCase(activeTab) ? "Loading tasks" : "Loading schedule"
        );

        // ── 3. Setup Tab Button Styling & ListView Data ───────────────────────
        if ("TASKS".equalsIgnoreCase(activeTab)) {
            // Update Tab UI
            views.setInt(R.id.tab_tasks, "setBackgroundResource", R.drawable.widget_tab_active);
            views.setTextColor(R.id.tab_tasks, context.getResources().getColor(R.color.widget_title_color));
            views.setInt(R.id.tab_schedule, "setBackgroundResource", R.drawable.widget_tab_inactive);
            views.setTextColor(R.id.tab_schedule, context.getResources().getColor(R.color.widget_empty_text_color));

            // RemoteServices list adapter for TASKS
            Intent serviceIntent = new Intent(context, TaskWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // In the tasks tab the list uses the same service as TaskWidgetProvider, so both
            // widgets show the same cached tasks; the data URI keeps each instance's service
            // intent distinct because intent equality ignores extras.
            views.setRemoteAdapter(R.id.unified_list, serviceIntent);
            views.setEmptyView(R.id.unified_list, R.id.empty_view);
            views.setTextViewText(R.id.empty_view, "No upcoming tasks");

            // Set up completion PendingIntent template for Tasks
            Intent completeIntent = new Intent(context, UnifiedWidgetProvider.class);
            completeIntent.setAction(ACTION_COMPLETE);
            // Mutable so each row's fill-in intent can add the task id onReceive reads; the widget
            // id as request code keeps one template per instance.
            PendingIntent templatePending = PendingIntent.getBroadcast(
                    context, appWidgetId, completeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setPendingIntentTemplate(R.id.unified_list, templatePending);

            // Set empty view click intent
            Intent emptyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.planner.example/"));
            emptyIntent.setPackage(context.getPackageName());
            emptyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 is fixed, so all instances share one PendingIntent for this identical
            // intent.
            PendingIntent emptyPending = PendingIntent.getActivity(
                    context, 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.empty_view, emptyPending);
        } else {
            // Update Tab UI (SCHEDULE active)
            views.setInt(R.id.tab_schedule, "setBackgroundResource", R.drawable.widget_tab_active);
            views.setTextColor(R.id.tab_schedule, context.getResources().getColor(R.color.widget_title_color));
            views.setInt(R.id.tab_tasks, "setBackgroundResource", R.drawable.widget_tab_inactive);
            views.setTextColor(R.id.tab_tasks, context.getResources().getColor(R.color.widget_empty_text_color));

            // RemoteServices list adapter for SCHEDULE
            Intent serviceIntent = new Intent(context, ScheduleWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // Same adapter slot as the tasks branch, bound to ScheduleWidgetService instead, so
            // switching tabs swaps the list's data source.
            views.setRemoteAdapter(R.id.unified_list, serviceIntent);
            views.setEmptyView(R.id.unified_list, R.id.empty_view);
            views.setTextViewText(R.id.empty_view, "No classes today");

            // Set up list item PendingIntent template for schedule cards (click to open Web Schedule)
            Intent scheduleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.planner.example/schedule"));
            scheduleIntent.setPackage(context.getPackageName());
            scheduleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Row taps open the schedule page through this template; FLAG_MUTABLE lets row fill-in
            // intents merge into it, while the empty view below gets a separate immutable
            // PendingIntent with fixed request code 1.
            PendingIntent schedulePending = PendingIntent.getActivity(
                    context, appWidgetId, scheduleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setPendingIntentTemplate(R.id.unified_list, schedulePending);
            views.setOnClickPendingIntent(R.id.empty_view, PendingIntent.getActivity(
                    context, 1, scheduleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        // ── 4. Set Tab PendingIntents ────────────────────────────────────────
        Intent switchScheduleIntent = new Intent(context, UnifiedWidgetProvider.class);
        switchScheduleIntent.setAction(ACTION_SWITCH_TAB);
        switchScheduleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switchScheduleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        switchScheduleIntent.putExtra(EXTRA_TAB, "SCHEDULE");
        // The two tab intents differ only in the EXTRA_TAB extra, which PendingIntent matching
        // ignores, so they need distinct request codes: appWidgetId * 10 + 1 for schedule and + 2
        // for tasks; with one code, FLAG_UPDATE_CURRENT would make both tabs send the same tab.
        PendingIntent schedulePendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId * 10 + 1, switchScheduleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.tab_schedule, schedulePendingIntent);

        Intent switchTasksIntent = new Intent(context, UnifiedWidgetProvider.class);
        switchTasksIntent.setAction(ACTION_SWITCH_TAB);
        switchTasksIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switchTasksIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        switchTasksIntent.putExtra(EXTRA_TAB, "TASKS");
        PendingIntent taskPendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId * 10 + 2, switchTasksIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.tab_tasks, taskPendingIntent);

        // ── 5. Header Buttons Pending Intents ─────────────────────────────────
        // Logo -> go to web dashboard
        Intent brandIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.planner.example/"));
        brandIntent.setPackage(context.getPackageName());
        brandIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Header slots 5, 3 and 4 match those of TaskWidgetProvider; for widget 7 that gives 75,
        // 73 and 74, alongside 71 and 72 for the tabs.
        PendingIntent brandPending = PendingIntent.getActivity(
                context, appWidgetId * 10 + 5, brandIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.brand_logo, brandPending);

        // Add button -> opens quick add
        String addUrl = "TASKS".equalsIgnoreCase(activeTab)
                ? "https://www.planner.example/?quickAdd=true"
                : "https://www.planner.example/schedule?quickAddEvent=true";
        // The quick-add link follows the active tab, task add on the tasks tab and event add
        // otherwise; since views are rebuilt on every switch, the button always matches the shown
        // tab.
        Intent addIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(addUrl));
        addIntent.setPackage(context.getPackageName());
        addIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent addPending = PendingIntent.getActivity(
                context, appWidgetId * 10 + 3, addIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_add, addPending);

        // Refresh button -> rebuilds all unified widgets
        Intent refreshIntent = new Intent(context, UnifiedWidgetProvider.class);
        // Handled in onReceive, which rebuilds every unified instance, not just this one.
        refreshIntent.setAction(ACTION_REFRESH);
        PendingIntent refreshPending = PendingIntent.getBroadcast(
                context, appWidgetId * 10 + 4, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_refresh, refreshPending);

        // ── 6. Push update ────────────────────────────────────────────────────
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Forces the bound factory to reload, which matters after a tab switch because the adapter
        // intent may have changed.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.unified_list);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        String action = intent.getAction();

        // Switch Tab action
        if (ACTION_SWITCH_TAB.equals(action)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            String targetTab = intent.getStringExtra(EXTRA_TAB);
            // Only a valid widget id and an exact, case-sensitive TASKS or SCHEDULE are accepted;
            // anything else is ignored without touching preferences.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && ("TASKS".equals(targetTab) || "SCHEDULE".equals(targetTab))) {
                // goAsync keeps the broadcast open after onReceive returns; the delayed step must
                // call finish, which it does in finally on every path.
                final BroadcastReceiver.PendingResult pendingResult = goAsync();
                SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                // Each switch bumps a per-widget generation counter; the delayed step compares it
                // to tell whether a newer switch has happened since.
                long generation = prefs.getLong("widget_tab_generation_" + appWidgetId, 0) + 1;
                // apply updates the in-memory preferences immediately, so the updateAppWidget call
                // just below already sees the new tab and loading flag.
                prefs.edit()
                        .putString("widget_tab_" + appWidgetId, targetTab)
                        .putLong("widget_tab_generation_" + appWidgetId, generation)
                        .putLong("widget_tab_loading_until_" + appWidgetId, System.currentTimeMillis() + 1500)
                        .putBoolean("widget_tab_loading_" + appWidgetId, true)
                        .apply();

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                updateAppWidget(context, appWidgetManager, appWidgetId); // Shows the spinner right away
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.unified_list);
                // Example: taps at 0 ms and 200 ms store generations 1 and 2; the first callback
                // at 500 ms sees 2, not 1, and returns without clearing, leaving the flag for the
                // second callback at 700 ms to clear and rebuild.
                MAIN_HANDLER.postDelayed(() -> {
                    try {
                        SharedPreferences currentPrefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                        // A stale callback only finishes its broadcast; the newer switch owns the
                        // loading flag.
                        if (generation != currentPrefs.getLong("widget_tab_generation_" + appWidgetId, 0)) return;
                        currentPrefs.edit().putBoolean("widget_tab_loading_" + appWidgetId, false).apply();
                        AppWidgetManager freshManager = AppWidgetManager.getInstance(context);
                        updateAppWidget(context, freshManager, appWidgetId); // Reveals the new tab data
                    } finally {
                        // finish runs on every exit from the callback, including the early return
                        // for a stale generation.
                        if (pendingResult != null) pendingResult.finish();
                    }
                }, 500);
            }
        }

        // Refresh action
        if (ACTION_REFRESH.equals(action) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            // Rebuilds every unified instance from the full id list, both for the refresh button
            // and for system update broadcasts already routed through onUpdate by super.onReceive.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, UnifiedWidgetProvider.class));
            for (int id : ids) {
                updateAppWidget(context, appWidgetManager, id);
            }
        }

        // Completion action (TASKS tab list)
        if (ACTION_COMPLETE.equals(action)) {
            // Rows of the tasks tab come from TaskWidgetService, so the task id arrives under
            // TaskWidgetProvider's extra key.
            String taskId = intent.getStringExtra(TaskWidgetProvider.EXTRA_TASK_ID);
            // Nothing changes unless an id is present and enqueue returns true; the local cache is
            // then edited before any network call so the task disappears at once.
            if (taskId != null && WidgetCompletionOutbox.enqueue(context, taskId)) {
                removeTaskFromLocalCache(context, taskId);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // Both widget types draw tasks from the same cache, so the unified lists and any
                // task widget lists reload.
                manager.notifyAppWidgetViewDataChanged(
                        manager.getAppWidgetIds(new ComponentName(context, UnifiedWidgetProvider.class)),
                        R.id.unified_list
                );
                int[] taskIds = manager.getAppWidgetIds(new ComponentName(context, TaskWidgetProvider.class));
                if (taskIds != null && taskIds.length > 0) {
                    manager.notifyAppWidgetViewDataChanged(taskIds, R.id.task_list);
                }

                // The account is captured on this thread and later passed to acknowledge, tying
                // the acknowledgement to the tap-time account.
                String account = WidgetCompletionOutbox.account(context);
                String token   = getAuthToken(context);
                // No token, or an id with the temp_ prefix, means no request and no acknowledge
                // for this tap.
                if (token != null && !taskId.startsWith("temp_")) {
                    // This class's own single worker thread sends requests one at a time, separate
                    // from TaskWidgetProvider's thread.
                    EXECUTOR.execute(() -> {
                        HttpURLConnection conn = null;
                        try {
                            URL url = new URL("https://www.planner.example/api/events/" + Uri.encode(taskId));
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setConnectTimeout(10_000);
                            conn.setReadTimeout(10_000);
                            conn.setRequestMethod("PATCH");
                            conn.setRequestProperty("Content-Type", "application/json");
                            conn.setRequestProperty("Authorization", "Bearer " + token);
                            conn.setDoOutput(true);
                            try (OutputStream os = conn.getOutputStream()) {
                                // Only isDone is sent; the encoded task id is in the URL path.
                                os.write("{\"isDone\": true}".getBytes());
                            }
                            int code = conn.getResponseCode();
                            // Only a 2xx status acknowledges; other codes, 10-second timeouts and
                            // exceptions leave the entry unacknowledged.
                            if (code >= 200 && code < 300) {
                                WidgetCompletionOutbox.acknowledge(context, account, taskId);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Completion sync failed", e);
                        } finally {
                            if (conn != null) conn.disconnect();
                        }
                    });
                }
            }
        }
    }

    /**
     * Same filtering as in TaskWidgetProvider: a bare array or an object's tasks array is
     * rewritten without entries whose id equals taskId, keeping the original shape; e.g.
     * [{"id":"a"},{"id":"b"}] with taskId a becomes [{"id":"b"}]. Empty caches and objects lacking
     * tasks return early; parse errors are logged and leave the cache as it was.
     */
    private static void removeTaskFromLocalCache(Context context, String taskId) {
        try {
            String cached = WidgetUtils.getCachedTasksJson(context);
            if (cached == null || cached.isEmpty()) return;
            JSONArray array;
            JSONObject wrapper = null;
            if (cached.trim().startsWith("[")) {
                array = new JSONArray(cached);
            } else {
                wrapper = new JSONObject(cached);
                array = wrapper.optJSONArray("tasks");
            }
            if (array == null) return;
            JSONArray filtered = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject task = array.getJSONObject(i);
                // A missing id reads as an empty string, so such entries are kept for any
                // non-empty taskId.
                if (!taskId.equals(task.optString("id"))) filtered.put(task);
            }
            if (wrapper != null) {
                wrapper.put("tasks", filtered);
                WidgetUtils.saveCachedTasksJson(context, wrapper.toString());
            } else {
                WidgetUtils.saveCachedTasksJson(context, filtered.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed optimistic task removal", e);
        }
    }

    /**
     * Scans three preference files, all four keys per file, in order; the first non-empty value is
     * returned, else null.
     */
    private static String getAuthToken(Context context) {
        String[] names = new String[] { "CapacitorStorage", "Preferences", context.getPackageName() + "_preferences" };
        String[] keys = new String[] { "widget_api_credential", "_cap_widget_api_credential", "_cap_widget_auth_token", "widget_auth_token" };
        for (String name : names) {
            SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            for (String key : keys) {
                String value = prefs.getString(key, null);
                if (value != null && !value.isEmpty()) return value;
            }
        }
        return null;
    }
}
