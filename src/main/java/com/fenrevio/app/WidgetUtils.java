/*
 * Shares preference helpers for the widgets, reading values that may sit under a plain key or a
 * "_cap_"-prefixed key in any of three preference files. The clearing method wipes stored widget
 * credentials, account and caches from every file. It then makes the task, schedule and unified
 * widget lists reload. The other methods read and write the cached task JSON and map a
 * transparency setting to a background drawable.
 */
package com.fenrevio.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

public class WidgetUtils {

    /**
     * Both the plain and "_cap_" form of each key are removed in all three files. Because apply
     * writes asynchronously, the list reload requested afterward may still briefly see the old
     * values in other processes.
     */
    public static void clearUnauthorizedState(Context context) {
        String[] prefsNames = {
            "CapacitorStorage",
            "Preferences",
            context.getPackageName() + "_preferences"
        };
        String[] keys = {
            "widget_api_credential",
            "widget_auth_token",
            "widget_account_id",
            "widget_cached_tasks",
            "widget_schedule",
            "widget_full_schedule"
        };
        for (String name : prefsNames) {
            SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : keys) {
                editor.remove(key);
                editor.remove("_cap_" + key);
            }
            editor.apply();
        }
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(new ComponentName(context, TaskWidgetProvider.class)), R.id.task_list);
        mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(new ComponentName(context, ScheduleWidgetProvider.class)), R.id.schedule_list);
        mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(new ComponentName(context, UnifiedWidgetProvider.class)), R.id.unified_list);
    }

    public static String getCachedTasksJson(Context context) {
        String[] prefsNames = {
            "CapacitorStorage",
            "Preferences",
            context.getPackageName() + "_preferences"
        };
        // Files are searched in order, and within each file the "_cap_" key comes first. For
        // example, a plain "widget_cached_tasks" in CapacitorStorage wins over
        // "_cap_widget_cached_tasks" in Preferences. Only null or empty values are skipped.
        String[] keys = { "_cap_widget_cached_tasks", "widget_cached_tasks" };
        for (String name : prefsNames) {
            SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            for (String key : keys) {
                String json = prefs.getString(key, null);
                if (json != null && !json.isEmpty()) {
                    return json;
                }
            }
        }
        return null;
    }

    /**
     * The JSON is written under both spellings so either reader finds it. Because
     * getCachedTasksJson checks CapacitorStorage first, the "_cap_" copy is the one read back.
     * Write errors are swallowed.
     */
    public static void saveCachedTasksJson(Context context, String json) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            prefs.edit().putString("widget_cached_tasks", json).apply();

            SharedPreferences capPrefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            capPrefs.edit().putString("_cap_widget_cached_tasks", json).apply();
        } catch (Exception ignore) {}
    }

    public static int getWidgetBackgroundResource(Context context) {
        String[] prefsNames = {
            "CapacitorStorage",
            "Preferences",
            context.getPackageName() + "_preferences"
        };
        // Matching is case-insensitive, and "solid" is treated as opaque. An unrecognized
        // non-empty value does not stop the search. For example,
        // "_cap_widget_transparency"="clear" in CapacitorStorage and "widget_transparency"="glass"
        // in Preferences give the glass background; if nothing matches, frosted is used.
        String[] keys = { "_cap_widget_transparency", "widget_transparency" };

        for (String name : prefsNames) {
            SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            for (String key : keys) {
                String val = prefs.getString(key, null);
                if (val != null && !val.isEmpty()) {
                    if ("opaque".equalsIgnoreCase(val) || "solid".equalsIgnoreCase(val)) {
                        return R.drawable.widget_bg_opaque;
                    } else if ("translucent".equalsIgnoreCase(val)) {
                        return R.drawable.widget_bg_translucent;
                    } else if ("glass".equalsIgnoreCase(val)) {
                        return R.drawable.widget_bg_glass;
                    } else if ("frosted".equalsIgnoreCase(val)) {
                        return R.drawable.widget_bg_frosted;
                    }
                }
            }
        }
        // Default to frosted
        return R.drawable.widget_bg_frosted;
    }
}
