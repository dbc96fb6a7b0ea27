/*
 * Holds ids of tasks completed from a widget until the app collects them, in a private
 * SharedPreferences file with one string set per account id. enqueue adds to the set of the
 * account currently stored for widgets. pending and acknowledge act only when the caller's account
 * id equals that stored account. All three methods are synchronized on the class, so their
 * read-copy-write steps do not interleave within the process.
 */
package com.fenrevio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public final class WidgetCompletionOutbox {

    private static final String PREF = "FenrevioWidgetOutbox";

    private WidgetCompletionOutbox() {}

    /**
     * Searches CapacitorStorage and then Preferences, trying the plain key before the "_cap_" key
     * in each. The first non-empty value wins, and null means no account, which makes enqueue
     * return false.
     */
    public static String account(Context context) {
        String[] files = new String[] {
            "CapacitorStorage",
            "Preferences"
        };
        for (String file : files) {
            SharedPreferences prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
            String[] keys = new String[] { "widget_account_id", "_cap_widget_account_id" };
            for (String key : keys) {
                String value = prefs.getString(key, null);
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
        }
        return null;
    }

    public static synchronized boolean enqueue(Context context, String taskId) {
        String accountId = account(context);
        if (accountId == null) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // The set from getStringSet is copied before changing it, because the stored instance must
        // not be modified. A duplicate taskId leaves the set unchanged, and commit writes
        // synchronously and reports whether the write was stored.
        Set<String> ids = new HashSet<>(prefs.getStringSet(accountId, new HashSet<>()));
        ids.add(taskId);
        return prefs.edit().putStringSet(accountId, ids).commit();
    }

    public static synchronized JSONArray pending(Context context, String expectedAccountId) {
        // A mismatched or null account yields an empty array, so completions queued under one
        // account are never handed to another.
        if (expectedAccountId == null || !expectedAccountId.equals(account(context))) {
            return new JSONArray();
        }
        Set<String> ids = context
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getStringSet(expectedAccountId, new HashSet<>());
        return new JSONArray(ids);
    }

    public static synchronized void acknowledge(Context context, String expectedAccountId, String taskId) {
        if (expectedAccountId == null || !expectedAccountId.equals(account(context))) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        Set<String> ids = new HashSet<>(prefs.getStringSet(expectedAccountId, new HashSet<>()));
        ids.remove(taskId);
        // Removing an id that is not present still commits the unchanged set.
        prefs.edit().putStringSet(expectedAccountId, ids).commit();
    }
}
