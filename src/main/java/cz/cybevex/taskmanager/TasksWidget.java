/*
 * Forwards the standard widget's lifecycle callbacks to shared helpers. Enabling, disabling and
 * updating all call WidgetRefreshScheduler.ensureScheduled. Updates and size or option changes
 * redraw widgets through WidgetHelper.updateAppWidget, and deletion clears each removed widget's
 * stored settings.
 */
package cz.cybevex.taskmanager;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/**
 * Main widget provider (standard view). Handles widget lifecycle callbacks.
 */
public class TasksWidget extends AppWidgetProvider {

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
        // Each id is redrawn on its own, and only after scheduling has been ensured.
        for (int id : widgetIds) {
            WidgetHelper.updateAppWidget(context, manager, id);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int widgetId, Bundle newOptions) {
        // Only this one widget is redrawn, and no scheduling call is made.
        WidgetHelper.updateAppWidget(context, manager, widgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            WidgetHelper.deleteInstancePrefs(context, id);
        }
    }
}
