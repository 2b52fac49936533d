/*
 * Compact widget provider whose callbacks make the same helper calls as the standard provider.
 * Updates pass only the context, manager and id to WidgetHelper.updateAppWidget, so this class
 * chooses no layout itself. Deletion removes each widget's per-instance preferences.
 */
package cz.cybevex.taskmanager;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/**
 * Compact widget provider. Handles widget lifecycle callbacks.
 */
public class TasksWidgetCompact extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        WidgetRefreshScheduler.ensureScheduled(context);
    }

    @Override
    public void onDisabled(Context context) {
        WidgetRefreshScheduler.ensureScheduled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        WidgetRefreshScheduler.ensureScheduled(context);
        // Every id in the batch gets its own updateAppWidget call.
        for (int id : widgetIds) {
            WidgetHelper.updateAppWidget(context, manager, id);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int widgetId, Bundle newOptions) {
        WidgetHelper.updateAppWidget(context, manager, widgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Clears stored settings for each removed id, so a later widget that reuses the id starts
        // fresh.
        for (int id : appWidgetIds) {
            WidgetHelper.deleteInstancePrefs(context, id);
        }
    }
}
