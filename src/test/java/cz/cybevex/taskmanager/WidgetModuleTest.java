/*
 * Calls WidgetModule's updateWidgetData, refreshWidgets and clearWidgetData through the module
 * WidgetPackage creates, and records every promise outcome in settled. The tests check what each
 * call stores and how null, empty and negative arguments are normalised. They also check which
 * values a clear keeps, that placed widgets are redrawn, that one alarm is scheduled, and that
 * storage failures reject with a code specific to each call.
 */
package cz.cybevex.taskmanager;

import static cz.cybevex.taskmanager.WidgetTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Promise;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's calls, through WidgetModule as WidgetPackage hands it to React Native. */
@RunWith(RobolectricTestRunner.class)
public class WidgetModuleTest {
    /** What the promise was told: "resolve" or the reject code. */
    private final List<String> settled = new ArrayList<>();

    /**
     * Any method other than resolve is treated as a reject, and its first argument, the code, is
     * recorded. Because settled grows across a test, later asserts see every call in order.
     */
    private final Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
            new Class<?>[]{Promise.class}, (proxy, method, args) -> {
                settled.add(method.getName().equals("resolve") ? "resolve" : (String) args[0]);
                return null;
            });

    /**
     * Taking any base context lets a test inject one whose storage fails.
     */
    private static WidgetModule module(Context base) {
        return (WidgetModule) new WidgetPackage().createNativeModules(new BridgeReactContext(base)).get(0);
    }

    @Test
    public void updateWidgetDataStoresSchedulesAndRedraws() {
        int list = place(TasksWidget.class);
        int compact = place(TasksWidgetCompact.class);
        WidgetModule module = module(app());
        assertEquals("WidgetModule", module.getName());
        // Arguments: tasks JSON, labels JSON, brand colour, language, year count. The list title
        // counts the stored task (1), while the compact title shows the year count (7).
        module.updateWidgetData("[" + task("a", "Nákup", "todo", null, null) + "]",
                "[{\"id\":\"L1\",\"name\":\"Práce\"}]", "#FF0000", "en", 7, promise);
        assertEquals(List.of("resolve"), settled);
        SharedPreferences prefs = prefs();
        assertTrue(prefs.getString("widget_tasks", "").contains("Nákup"));
        assertTrue(prefs.getString("widget_labels", "").contains("Práce"));
        assertEquals(7, prefs.getInt("widget_year_count", -1));
        assertEquals("Tasks (1)", text(list, R.id.widget_title));
        assertEquals(Color.RED, view(list, R.id.widget_title).getCurrentTextColor());
        assertEquals("Tasks (7)", text(compact, R.id.widget_title));
        // Exactly one alarm must be scheduled after an update.
        assertEquals(1, shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        // Null tasks and labels are stored as "[]" and -3 becomes 0. The empty brand colour keeps
        // "#FF0000", and the empty language keeps "en", as the English title shows.
        module.updateWidgetData(null, null, "", "", -3, promise);
        assertEquals("[]", prefs.getString("widget_tasks", null));
        assertEquals("[]", prefs.getString("widget_labels", null));
        assertEquals(0, prefs.getInt("widget_year_count", -1));
        assertEquals("#FF0000", prefs.getString("widget_brand_color", null));
        assertEquals("Tasks (0)", text(list, R.id.widget_title));
    }

    @Test
    public void refreshWidgetsRedrawsFromChangedPreferences() {
        int list = place(TasksWidget.class);
        // The language is changed directly in preferences. refreshWidgets redraws from what is
        // stored, without new data.
        prefs().edit().putString(WidgetHelper.KEY_LANG, "de").commit();
        module(app()).refreshWidgets(promise);
        assertEquals("Aufgaben (0)", text(list, R.id.widget_title));
        assertEquals(List.of("resolve"), settled);
    }

    @Test
    public void clearWidgetDataEmptiesTheDataButKeepsSettings() {
        int list = place(TasksWidget.class);
        WidgetModule module = module(app());
        module.updateWidgetData("[" + task("a", "Nákup", "todo", null, null) + "]", "[]", "#FF0000", "en", 7, promise);
        WidgetHelper.saveFilter(app(), list, "all", "");
        // A clear resets tasks, labels and year count but keeps the language, brand colour and
        // per-widget filter, so the empty view reads "No tasks" in English.
        module.clearWidgetData(promise);
        assertEquals(List.of("resolve", "resolve"), settled);
        assertEquals("[]", prefs().getString("widget_tasks", null));
        assertEquals("[]", prefs().getString("widget_labels", null));
        assertEquals(0, prefs().getInt("widget_year_count", -1));
        assertEquals("en", prefs().getString(WidgetHelper.KEY_LANG, null));
        assertEquals("#FF0000", prefs().getString("widget_brand_color", null));
        assertEquals("all", prefs().getString(WidgetHelper.keyed(WidgetHelper.KEY_FILTER_MODE, list), null));
        assertEquals("No tasks", text(list, R.id.empty_view));
    }

    @Test
    public void failingCallsRejectWithTheirCode() {
        // The wrapper returns itself as the application context, so the module cannot fall back to
        // the real app. Every getSharedPreferences call throws. Each call must then reject with
        // its own code instead of throwing.
        Context broken = new ContextWrapper(app()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                throw new IllegalStateException("storage unavailable");
            }
        };
        WidgetModule module = module(broken);
        module.updateWidgetData("[]", "[]", "", "", 0, promise);
        module.clearWidgetData(promise);
        assertEquals(List.of("WIDGET_UPDATE_FAILED", "WIDGET_CLEAR_FAILED"), settled);
    }
}
