/*
 * Builds and refreshes a home-screen task list widget and handles completion taps from its rows.
 * updateAppWidget binds each instance's list to TaskWidgetService and wires header buttons plus a
 * completion broadcast template back to this class. On a completion tap, onReceive enqueues the
 * task in WidgetCompletionOutbox, strips it from the shared cached tasks JSON, reloads the lists
 * of both this widget and UnifiedWidgetProvider, and then sends a PATCH on a background thread.
 * The outbox entry is acknowledged only after a 2xx reply, so the task leaves the list before, and
 * regardless of, the network result.
 */
package com.fenrevio.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_COMPLETE = "com.fenrevio.app.ACTION_COMPLETE";
    public static final String ACTION_REFRESH  = "com.fenrevio.app.ACTION_REFRESH";
    /**
     * Key under which onReceive expects the tapped task's id; UnifiedWidgetProvider reads its
     * completion taps with the same key.
     */
    public static final String EXTRA_TASK_ID   = "com.fenrevio.app.EXTRA_TASK_ID";
    private static final String TAG = "TaskWidgetProvider";

    // Single background thread to serialise completion API calls
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, id);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Build and push a RemoteViews update for one widget instance.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Views are rebuilt from scratch on each call and replace the instance's previous views,
        // so every click target must be set again here.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        // ── 1. Background ─────────────────────────────────────────────────────
        int bgResource = WidgetUtils.getWidgetBackgroundResource(context);
        views.setInt(R.id.widget_root, "setBackgroundResource", bgResource);

        // ── 2. ListView + RemoteViewsService ──────────────────────────────────
        Intent serviceIntent = new Intent(context, TaskWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent equality ignores extras, so the intent's own URI form is set as its data; this
        // keeps each widget id's service intent distinct instead of all instances sharing one
        // adapter binding.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.task_list, serviceIntent);
        views.setEmptyView(R.id.task_list, R.id.empty_view);

        setupHeaderButtons(context, views, appWidgetId);

        // ── 4. Completion PendingIntent template ──────────────────────────────
        Intent completeTemplate = new Intent(context, TaskWidgetProvider.class);
        completeTemplate.setAction(ACTION_COMPLETE);
        // FLAG_MUTABLE lets each row's fill-in intent merge its extras, such as the task id read
        // in onReceive, into this template at click time; using the widget id as request code
        // keeps one template per instance.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        PendingIntent templatePending = PendingIntent.getBroadcast(
                context, appWidgetId, completeTemplate, flags);
        views.setPendingIntentTemplate(R.id.task_list, templatePending);

        // ── 5. Push update ────────────────────────────────────────────────────
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // New views alone do not make the list refetch; this makes its factory reload rows from
        // the cache.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.task_list);
    }

    /**
     * Request codes are appWidgetId * 10 plus a slot (5 logo, 3 add, 4 refresh); widget 7 gets 75,
     * 73 and 74, so no button's PendingIntent overwrites another's under FLAG_UPDATE_CURRENT. The
     * view intents are limited to this app's package, and NEW_TASK is required to start an
     * activity from a non-activity context.
     */
    private static void setupHeaderButtons(Context context, RemoteViews views, int appWidgetId) {
        // Set up brand logo click -> open dashboard
        Intent brandIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.planner.example/"));
        brandIntent.setPackage(context.getPackageName());
        brandIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent brandPending = PendingIntent.getActivity(
                context, appWidgetId * 10 + 5, brandIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.brand_logo, brandPending);

        // Set up Native ADD Button
        Intent addIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.planner.example/?quickAdd=true"));
        addIntent.setPackage(context.getPackageName());
        addIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent addPending = PendingIntent.getActivity(
                context, appWidgetId * 10 + 3, addIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_add, addPending);

        // Set up Native REFRESH Button
        Intent refreshIntent = new Intent(context, TaskWidgetProvider.class);
        refreshIntent.setAction(ACTION_REFRESH);
        PendingIntent refreshPending = PendingIntent.getBroadcast(
                context, appWidgetId * 10 + 4, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_refresh, refreshPending);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        String action = intent.getAction();
        // super.onReceive has already routed system update broadcasts to onUpdate; here every
        // instance found by component is rebuilt, not only the ids named in the broadcast.
        if (ACTION_REFRESH.equals(action) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, TaskWidgetProvider.class));
            for (int id : ids) {
                updateAppWidget(context, appWidgetManager, id);
            }
            Log.d(TAG, "Refresh triggered");
        }

        if (ACTION_COMPLETE.equals(action)) {
            String taskId = intent.getStringExtra(EXTRA_TASK_ID);
            // When the id is missing or enqueue returns false, the cache, the lists and the
            // network are left untouched.
            if (taskId != null && WidgetCompletionOutbox.enqueue(context, taskId)) {
                // Removing the task locally first makes it vanish from the list at once, even
                // offline.
                removeTaskFromLocalCache(context, taskId);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // Both widget types render tasks from the same cache, so both are told to reload.
                manager.notifyAppWidgetViewDataChanged(
                        manager.getAppWidgetIds(new ComponentName(context, TaskWidgetProvider.class)),
                        R.id.task_list
                );
                int[] unifiedIds = manager.getAppWidgetIds(new ComponentName(context, UnifiedWidgetProvider.class));
                if (unifiedIds != null && unifiedIds.length > 0) {
                    manager.notifyAppWidgetViewDataChanged(unifiedIds, R.id.unified_list);
                }

                // The account is captured now and passed to acknowledge later, tying the
                // acknowledgement to the account active at tap time.
                String account = WidgetCompletionOutbox.account(context);
                String token   = getAuthToken(context);
                // Without a token, or for ids with the temp_ prefix, no request is sent and
                // acknowledge is not called for this tap.
                if (token != null && !taskId.startsWith("temp_")) {
                    // One worker thread runs these requests one at a time in submission order, off
                    // the main thread that onReceive runs on.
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
                                os.write("{\"isDone\": true}".getBytes());
                            }
                            int code = conn.getResponseCode();
                            // Any non-2xx status, a 10-second timeout or another exception leaves
                            // the entry unacknowledged and at most logs.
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
     * Accepts a bare JSON array of tasks or an object holding a tasks array, and saves the same
     * shape minus every entry whose id equals taskId; e.g. {"tasks":[{"id":"a"},{"id":"b"}]} with
     * taskId b is saved as {"tasks":[{"id":"a"}]}. An empty cache or an object without tasks
     * returns early, and any parse error is logged with the cache left as it was.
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
     * Checks three preference files in order, trying all four keys in each before moving on
     * (twelve lookups at most); the first non-empty value wins and null means none was found.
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
