/*
 * React Native bridge module, exposed to JavaScript as "WidgetModule", that feeds task data to the
 * home-screen widgets. updateWidgetData stores tasks, labels, a yearly count and an optional brand
 * color and language in the widget preferences. It then makes sure periodic refresh is scheduled
 * and redraws every widget. refreshWidgets only redraws, and clearWidgetData resets the stored
 * data. Each method resolves its promise with null or rejects it with an error code.
 */
package cz.cybevex.taskmanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class WidgetModule extends ReactContextBaseJavaModule {

    WidgetModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "WidgetModule";
    }

    @ReactMethod
    public void updateWidgetData(
            String tasksJson,
            String labelsJson,
            String brandColor,
            String languageCode,
            int yearTaskCount,
            Promise promise) {
        try {
            SharedPreferences.Editor editor = getReactApplicationContext()
                    .getSharedPreferences(WidgetHelper.PREFS_NAME, Context.MODE_PRIVATE)
                    .edit();
            // A null JSON value is stored as "[]", so readers such as the config screen always
            // find an array.
            editor.putString(
                    "widget_tasks",
                    tasksJson != null ? tasksJson : "[]");
            editor.putString(
                    "widget_labels",
                    labelsJson != null ? labelsJson : "[]");
            // Negative counts are stored as 0.
            editor.putInt(
                    WidgetHelper.KEY_YEAR_COUNT,
                    Math.max(0, yearTaskCount));
            // A null or empty brand color or language leaves the previously stored value in place.
            if (brandColor != null && !brandColor.isEmpty()) {
                editor.putString("widget_brand_color", brandColor);
            }
            if (languageCode != null && !languageCode.isEmpty()) {
                editor.putString(WidgetHelper.KEY_LANG, languageCode);
            }
            // commit writes synchronously and persists the data before the scheduler and the
            // widget redraw below run.
            editor.commit();

            // Scheduling is ensured only here, not by refresh or clear.
            WidgetRefreshScheduler.ensureScheduled(getReactApplicationContext());
            WidgetHelper.updateAllWidgets(getReactApplicationContext());
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("WIDGET_UPDATE_FAILED", e);
        }
    }

    @ReactMethod
    public void refreshWidgets(Promise promise) {
        try {
            WidgetHelper.updateAllWidgets(getReactApplicationContext());
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("WIDGET_UPDATE_FAILED", e);
        }
    }

    @ReactMethod
    public void clearWidgetData(Promise promise) {
        try {
            // Resets only tasks, labels and the yearly count; the brand color and language are
            // kept.
            getReactApplicationContext()
                    .getSharedPreferences(WidgetHelper.PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString("widget_tasks", "[]")
                    .putString("widget_labels", "[]")
                    .putInt(WidgetHelper.KEY_YEAR_COUNT, 0)
                    .commit();
            WidgetHelper.updateAllWidgets(getReactApplicationContext());
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("WIDGET_CLEAR_FAILED", e);
        }
    }
}
