/*
 * Supplies the rows of one widget's task list to the widget host. Each factory is bound to the
 * widget id taken from its intent. onCreate resolves the row layout by name, and onDataSetChanged
 * reloads the filtered tasks and the font size from WidgetHelper. getViewAt then builds each row
 * from a task JSON object. Each row carries a fill-in intent with a task URI for the widget's
 * click template.
 */
package cz.cybevex.taskmanager;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WidgetListFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    private final int appWidgetId;
    private final List<JSONObject> tasks = new ArrayList<>();
    private int fontSize = WidgetHelper.DEFAULT_FONT_SIZE;
    /**
     * Zero means the row layout name was not found, and getViewAt then returns null for every
     * position.
     */
    private int itemLayoutId = 0;

    public WidgetListFactory(Context context, Intent intent) {
        this.context = context.getApplicationContext();
        this.appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        // Resolved by name at runtime; the view ids in getViewAt are found the same way, and each
        // id that resolves to 0 is skipped.
        itemLayoutId = context.getResources().getIdentifier(
                "widget_list_item", "layout", context.getPackageName());
    }

    @Override
    public void onDataSetChanged() {
        tasks.clear();
        // The cached list is replaced wholesale on every refresh, not merged.
        tasks.addAll(WidgetHelper.getFilteredTasksList(context, appWidgetId));
        SharedPreferences prefs = context.getSharedPreferences(
                WidgetHelper.PREFS_NAME, Context.MODE_PRIVATE);
        fontSize = WidgetHelper.getAppearance(context, prefs, appWidgetId).fontSize;
    }

    @Override
    public void onDestroy() {
        tasks.clear();
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        if (itemLayoutId == 0 || position < 0 || position >= tasks.size()) return null;

        RemoteViews row = new RemoteViews(context.getPackageName(), itemLayoutId);
        JSONObject task = tasks.get(position);

        int titleId = context.getResources().getIdentifier(
                "task_title", "id", context.getPackageName());
        int dueId = context.getResources().getIdentifier(
                "task_due", "id", context.getPackageName());
        int indicatorId = context.getResources().getIdentifier(
                "task_indicator", "id", context.getPackageName());
        int rootId = context.getResources().getIdentifier(
                "list_item_root", "id", context.getPackageName());
        // A single status color from WidgetHelper tints the title, the due text and the indicator.
        int textColor = WidgetHelper.statusTextColor(task);

        if (titleId != 0) {
            String title = task.optString("title", "").trim();
            row.setTextViewText(titleId, title.isEmpty()
                    ? WidgetHelper.getUntitledTitle(context)
                    : title);
            row.setTextViewTextSize(titleId, TypedValue.COMPLEX_UNIT_SP, fontSize);
            row.setTextColor(titleId, textColor);
        }

        if (dueId != 0) {
            String due = task.optString("dueLabel", "").trim();
            if (due.isEmpty()) {
                row.setViewVisibility(dueId, View.GONE);
            } else {
                row.setViewVisibility(dueId, View.VISIBLE);
                row.setTextViewText(dueId, due);
                row.setTextViewTextSize(dueId, TypedValue.COMPLEX_UNIT_SP,
                        Math.max(11, fontSize - 4));
                row.setTextColor(dueId, textColor);
            }
        }

        if (indicatorId != 0) {
            // Calls setColorFilter on the indicator view by name, which tints it with the status
            // color.
            row.setInt(indicatorId, "setColorFilter", textColor);
            row.setViewVisibility(indicatorId, View.VISIBLE);
        }

        if (rootId != 0) {
            Intent fillIn = new Intent();
            // Merged into the widget's click template; a task without an id produces an empty id
            // parameter.
            fillIn.setData(Uri.parse("ukoly://task?id=" + task.optString("id", "")));
            row.setOnClickFillInIntent(rootId, fillIn);
        }

        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null makes the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= tasks.size()) return position;
        // Uses the hash of the task id, falling back to the position as text; a task without an id
        // at position 3 hashes "3" to 51.
        return tasks.get(position).optString("id", String.valueOf(position)).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
