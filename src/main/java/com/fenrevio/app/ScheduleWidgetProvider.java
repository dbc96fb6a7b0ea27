/*
 * Builds the schedule widget: a header with today's weekday and date, a list filled through
 * ScheduleWidgetService, and taps that open the app's schedule pages. onUpdate and onReceive both
 * pass each widget ID to updateAppWidget. That method builds the layout, hands it to the system
 * and then asks for the list data to be reloaded.
 */
package com.fenrevio.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScheduleWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.schedule_widget);

        // Sync background theme
        int bgResId = WidgetUtils.getWidgetBackgroundResource(context);
        views.setInt(R.id.widget_root, "setBackgroundResource", bgResId);

        // Date text
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
        Date today = new Date();
        views.setTextViewText(R.id.day_text, dayFormat.format(today));
        views.setTextViewText(R.id.date_text, dateFormat.format(today));

        // Setup ListView adapter
        Intent serviceIntent = new Intent(context, ScheduleWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent comparison ignores extras, so putting the intent's own URI into its data makes
        // each widget's service intent distinct, and each widget gets its own factory.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.schedule_list, serviceIntent);
        views.setEmptyView(R.id.schedule_list, R.id.empty_view);

        // Whole header clicks open schedule-related pages in the installed app.
        Intent scheduleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.campus-app.example/schedule"));
        // Restricting the intent to this package makes the link open in the app rather than in
        // another handler.
        scheduleIntent.setPackage(context.getPackageName());
        scheduleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent schedulePending = PendingIntent.getActivity(context, 0, scheduleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_header, schedulePending);
        // Request codes appWidgetId*10+1 and +2 keep these pending intents apart from the header's
        // code 0; for example, widget 7 gets 71 for the logo and 72 for the add button.
        views.setOnClickPendingIntent(R.id.brand_logo, PendingIntent.getActivity(context, appWidgetId * 10 + 1, scheduleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        views.setOnClickPendingIntent(R.id.empty_view, schedulePending);

        // Add Button: Open the installed app and auto-prompt Add Event
        Intent addIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.campus-app.example/schedule?quickAddEvent=true"));
        addIntent.setPackage(context.getPackageName());
        addIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent addPending = PendingIntent.getActivity(context, appWidgetId * 10 + 2, addIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_add, addPending);

        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Marking the list data as changed makes the factory run onDataSetChanged, which reloads
        // the cache and may start a fetch.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.schedule_list);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // After the base class handles the intent, both the app's refresh action and the system
        // update rebuild every instance of this widget, using IDs looked up here.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if ("com.fenrevio.app.ACTION_REFRESH".equals(action) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, ScheduleWidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int id : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, id);
            }
        }
    }
}
