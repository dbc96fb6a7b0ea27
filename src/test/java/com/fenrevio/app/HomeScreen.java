package com.fenrevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.fenrevio.stubs.StubServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The home screen's part, as Robolectric lets a test play it: places widgets and shows their lists. */
final class HomeScreen {
    static final String TOKEN = "widget-token-1";

    private HomeScreen() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's stored settings, as the web layer writes them (Capacitor Preferences). */
    static void store(String key, String value) {
        context().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** A new app process: the widget factories' refresh throttle starts unset. */
    static void freshProcess() throws Exception {
        for (Class<?> factory : new Class<?>[] {TaskRemoteViewsFactory.class, ScheduleWidgetItemFactory.class}) {
            Field stamp = factory.getDeclaredField("lastRefreshStartedAt");
            stamp.setAccessible(true);
            stamp.setLong(null, 0L);
        }
    }

    /** Starts the stand-in servers; the JVM's HttpURLConnection is given PATCH, as Android's has. */
    static StubServer servers() throws Exception {
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        methods.setAccessible(true);
        String[] known = (String[]) methods.get(null);
        if (!List.of(known).contains("PATCH")) known[known.length - 1] = "PATCH";
        return StubServer.start(Paths.get("src/test/resources/servers.json"),
            Paths.get(System.getProperty("stub.keystore")), "stubpass");
    }

    /**
     * Places a widget of the provider and delivers it the home screen's update broadcast, to that
     * provider alone as Android does (Robolectric would hand it to every matching receiver).
     */
    static View place(Class<? extends AppWidgetProvider> provider, int widgetId) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context());
        ComponentName component = new ComponentName(context(), provider);
        shadowOf(manager).bindAppWidgetId(widgetId, component);
        provider.getDeclaredConstructor().newInstance().onReceive(context(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        idle();
        return view(widgetId);
    }

    static View view(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widgetId);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The list factory of the declared service, loaded as the home screen loads it. */
    static RemoteViewsService.RemoteViewsFactory factory(Class<? extends RemoteViewsService> service) {
        RemoteViewsService.RemoteViewsFactory factory =
            Robolectric.buildService(service).create().get().onGetViewFactory(new Intent(context(), service));
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /** Shows the factory's rows in the widget's list, as the home screen's adapter does. */
    static List<View> rows(View widget, int listId, RemoteViewsService.RemoteViewsFactory factory) {
        ListView list = widget.findViewById(listId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(row.apply(context(), list));
        }
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int position) { return rows.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return rows.get(position); }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 2000);
        return rows;
    }

    /** Waits, at most 10 s, for work that the app does on its background threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
