/*
 * Plays the home-screen host for widget tests under Robolectric. It places and removes widgets in
 * the shadow AppWidgetManager, hands host broadcasts and updates straight to providers, binds
 * WidgetListService to turn list rows into views, and reads what a drawn widget shows. Tests seed
 * data with store, built from task and day, and advance delayed main-looper work with idle. A
 * context created apart from the application needs shareWidgetsWith before its code looks up
 * placed widgets.
 */
package cz.cybevex.taskmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The launcher's part in tests: placing and removing widgets, reading what they show. */
final class WidgetTestSupport {
    private WidgetTestSupport() {}

    /** The settings each widget keeps under its own id, in saveAppearance then saveFilter order. */
    static final String[] SETTINGS = {WidgetHelper.KEY_FONT_SIZE, WidgetHelper.KEY_BG_COLOR,
            WidgetHelper.KEY_TEXT_COLOR, WidgetHelper.KEY_BG_OPACITY, WidgetHelper.KEY_FILTER_MODE,
            WidgetHelper.KEY_FILTER_LABEL};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(WidgetHelper.PREFS_NAME, Context.MODE_PRIVATE);
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** Places one widget; the host then calls the provider's onUpdate. */
    static int place(Class<? extends AppWidgetProvider> provider) {
        // TasksWidget draws from widget_layout and every other provider from the compact one; a
        // count of 1 yields an array holding the single new id.
        int layout = provider == TasksWidget.class ? R.layout.widget_layout : R.layout.widget_layout_compact;
        return widgets().createWidgets(provider, layout, 1)[0];
    }

    /** Takes a widget off the home screen, as the host does before it tells the provider. */
    static void remove(int widgetId) {
        // widgetInfos is a private map of the shadow, reached by reflection. Only the id's entry
        // is dropped, so the provider learns of the removal only through a later hostBroadcast.
        Map<Integer, ?> infos = ReflectionHelpers.getField(widgets(), "widgetInfos");
        infos.remove(widgetId);
    }

    /**
     * Robolectric keeps placed widgets per AppWidgetManager, and a context made with
     * createConfigurationContext (as the configuration screen's is) gets a manager of its own; on a
     * device they are all one system service. This lets the context's manager see the same widgets.
     */
    static void shareWidgetsWith(Context context) {
        ShadowAppWidgetManager own = shadowOf(AppWidgetManager.getInstance(context));
        // The field now points at the very same map object, so later place or remove calls show
        // through both managers.
        ReflectionHelpers.setField(own, "widgetInfos", ReflectionHelpers.getField(widgets(), "widgetInfos"));
    }

    /** Delivers a host broadcast (deleted, disabled, options changed) to a provider. */
    static void hostBroadcast(AppWidgetProvider provider, String action, int widgetId) {
        Intent intent = new Intent(action);
        // The id goes in alone and as a one-element array, with an empty options bundle, so each
        // action finds the extra its handler reads.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        provider.onReceive(app(), intent);
    }

    /** Redraws a placed widget through its provider, as the host's update broadcast does. */
    static void update(AppWidgetProvider provider, int widgetId) {
        // onUpdate is called directly rather than through a broadcast, so the provider's onReceive
        // is skipped.
        provider.onUpdate(app(), AppWidgetManager.getInstance(app()), new int[]{widgetId});
    }

    /** Binds WidgetListService for a widget, as the launcher does, and applies every row. */
    static List<View> rows(int widgetId) {
        Intent intent = new Intent(app(), WidgetListService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The service is created before onGetViewFactory is asked for, and the factory gets the
        // same intent to read the widget id from.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric
                .buildService(WidgetListService.class, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        // As on a device, onDataSetChanged comes before getCount, so the rows reflect what store
        // last wrote.
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // The launcher's adapter marks each row as a collection item (FLAG_WIDGET_IS_COLLECTION_CHILD).
            ReflectionHelpers.callInstanceMethod(row, "addFlags", ClassParameter.from(int.class, 2));
            // Each row is inflated against a fresh FrameLayout without being added to it.
            rows.add(row.apply(app(), new FrameLayout(app())));
        }
        return rows;
    }

    /** Taps a view and returns the activity intent that the tap started. */
    static Intent tap(View view) {
        view.performClick();
        // getNextStartedActivity also takes that intent off Robolectric's record, and gives null
        // when the click started no activity.
        return shadowOf(app()).getNextStartedActivity();
    }

    static TextView view(int widgetId, int viewId) {
        return widgets().getViewFor(widgetId).findViewById(viewId);
    }

    static String text(int widgetId, int viewId) {
        return view(widgetId, viewId).getText().toString();
    }

    static void store(String tasksJson, String labelsJson) {
        // commit writes synchronously, so the data is in place before the next provider or factory
        // call reads it.
        prefs().edit().putString("widget_tasks", tasksJson).putString("widget_labels", labelsJson).commit();
    }

    /** yyyy-MM-dd of today plus the given days, in local time. */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        // Days roll over month and year ends, so an offset of 1 on a year's last day gives the
        // next year's first; Locale.ROOT keeps the digits ASCII whatever the default locale.
        c.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(c.getTime());
    }

    static String task(String id, String title, String status, String dueDate, String extra) {
        // Values go in unescaped and extra is raw JSON members; task("1", "A", "open", null, null)
        // gives {"id":"1","title":"A","status":"open","inYear":true}.
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"status\":\"" + status + "\""
                + (dueDate == null ? "" : ",\"dueDate\":\"" + dueDate + "\"")
                + ",\"inYear\":true" + (extra == null ? "" : "," + extra) + "}";
    }

    static void idle(Duration duration) {
        // Advances the paused main looper's clock by the duration, running every task that falls
        // due meanwhile, including periodic reruns.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
