/*
 * Runs the two task widgets without a device. It reads a JSON file named by the widget.data system
 * property and places one list widget and one compact widget in Robolectric's widget host. It then
 * passes the data to WidgetModule.updateWidgetData the way the React Native side would, and prints
 * the texts each widget shows. The widgets are placed first and read only after the update, so
 * what is printed is what the update drew. The list's rows come from WidgetListService's factory,
 * which this code drives itself in place of the host.
 */
package cz.cybevex.taskmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Promise;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: runs the widgets in their host, Robolectric, with the data of a JSON file
 * ({"tasks": [...], "labels": [...]}, optionally "brandColor", "language", "yearTaskCount") whose
 * path -Dwidget.data gives, and prints what each widget then shows. It does the host's part and no
 * more: the launcher places one list and one compact widget and binds the list's
 * WidgetListService; the app gets WidgetModule through WidgetPackage and calls updateWidgetData.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {

    @Test
    public void run() throws Exception {
        // If -Dwidget.data is not given, the property is null and Paths.get throws before any
        // widget is placed.
        String path = System.getProperty("widget.data");
        // The whole file is decoded as UTF-8 and must hold a JSON object, or the JSONObject
        // constructor throws.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        Application app = RuntimeEnvironment.getApplication();

        // The shadow of the app's AppWidgetManager plays the launcher, and each createWidget call
        // returns a fresh widget id bound to that provider class and layout.
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        int list = launcher.createWidget(TasksWidget.class, R.layout.widget_layout);
        int compact = launcher.createWidget(TasksWidgetCompact.class, R.layout.widget_layout_compact);

        // Element 0 is taken and cast because WidgetPackage returns a one-element list holding the
        // WidgetModule.
        WidgetModule module = (WidgetModule) new WidgetPackage()
                .createNativeModules(new BridgeReactContext(app)).get(0);
        // optJSONArray gives null for a missing key or a non-array value, and that null is passed
        // on as null rather than as an empty array string.
        JSONArray tasks = data.optJSONArray("tasks");
        JSONArray labels = data.optJSONArray("labels");
        // The Promise is a dynamic proxy: every method other than resolve counts as a rejection,
        // and its first argument, the reject code, is printed.
        Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
                new Class<?>[]{Promise.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("resolve")) System.out.println("rejected: " + args[0]);
                    return null;
                });
        // optString gives an empty string for absent keys. If yearTaskCount is absent it falls
        // back to the task count, so 5 tasks give 5 and a missing tasks array gives 0.
        module.updateWidgetData(tasks == null ? null : tasks.toString(),
                labels == null ? null : labels.toString(), data.optString("brandColor"),
                data.optString("language"), data.optInt("yearTaskCount", tasks == null ? 0 : tasks.length()),
                promise);

        View listView = launcher.getViewFor(list);
        System.out.println("List widget (" + path + ")");
        System.out.println("  title:    " + text(listView, R.id.widget_title));
        System.out.println("  subtitle: " + text(listView, R.id.widget_subtitle));
        // The intent carries the list widget's id as EXTRA_APPWIDGET_ID, the same extra a host
        // would bind the service with.
        Intent intent = new Intent(app, WidgetListService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, list);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetListService.class, intent)
                .create().get().onGetViewFactory(intent);
        // The factory is driven in host order: onCreate once, then onDataSetChanged, before any
        // getCount or getViewAt.
        rows.onCreate();
        rows.onDataSetChanged();
        // The empty view's text is printed only when the factory yields no rows.
        if (rows.getCount() == 0) System.out.println("  empty:    " + text(listView, R.id.empty_view));
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row's RemoteViews is applied into a throwaway FrameLayout parent, which gives
            // real views to read.
            View row = rows.getViewAt(i).apply(app, new FrameLayout(app));
            TextView due = row.findViewById(R.id.task_due);
            // The due text is appended in brackets only when its view is VISIBLE, so rows with a
            // hidden due date print the title alone.
            System.out.println("  row:      " + text(row, R.id.task_title)
                    + (due.getVisibility() == View.VISIBLE ? "  [" + due.getText() + "]" : ""));
        }

        View compactView = launcher.getViewFor(compact);
        System.out.println("Compact widget");
        System.out.println("  title:    " + text(compactView, R.id.widget_title));
        System.out.println("  summary:  " + text(compactView, R.id.widget_summary));
    }

    /**
     * Throws if the id is missing from the tree (null) or the view found is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
