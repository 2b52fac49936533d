/*
 * Builds and refreshes the home-screen task widgets, in a full and a compact size, from data kept
 * in one SharedPreferences file. Each widget's own settings (filter, font size, colors, opacity)
 * are stored under keys suffixed with its id and read back with built-in defaults. The task list,
 * labels, brand color, language and synced count sit under global keys. updateAppWidget ties the
 * parts together: it picks the layout, derives colors and texts, reads tasks through
 * getFilteredTasksList (parse, filter by current year, status and label, then sort) and pushes
 * RemoteViews with click intents. Texts are looked up by resource name in the widget's configured
 * language.
 */
package cz.cybevex.taskmanager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, and all persistent state lives in the PREFS_NAME preferences file.
 */
public class WidgetHelper {
    /**
     * Name of the private SharedPreferences file that every read and write in this class uses.
     */
    public static final String PREFS_NAME = "cz.cybevex.taskmanager.widget";

    /**
     * Filter modes stored per widget; normalizeFilterMode maps anything else to
     * DEFAULT_FILTER_MODE, so only these four values reach filtering.
     */
    public static final String MODE_ALL = "all";
    public static final String MODE_OPEN = "open";
    public static final String MODE_OVERDUE = "overdue";
    public static final String MODE_PROGRESS = "progress";
    public static final String DEFAULT_FILTER_MODE = MODE_OPEN;

    /** Zastaralý režim „filtr podle štítku" — štítek lze kombinovat s libovolným stavem.
     *  Uložený starý režim se při načtení migruje na MODE_ALL (viz getFilterMode). */
    @Deprecated
    public static final String MODE_LABEL = "label";

    /**
     * Base key names; per-widget values are stored under keyed(base, id), while KEY_LANG and
     * KEY_YEAR_COUNT are read without a suffix and so are shared by all widgets.
     */
    public static final String KEY_FILTER_MODE = "widget_filter_mode";
    public static final String KEY_FILTER_LABEL = "widget_filter_label";
    public static final String KEY_FONT_SIZE = "widget_font_size";
    public static final String KEY_BG_COLOR = "widget_bg_color";
    public static final String KEY_TEXT_COLOR = "widget_text_color";
    public static final String KEY_BG_OPACITY = "widget_bg_opacity";
    public static final String KEY_LANG = "widget_lang";

    /**
     * Defaults used when a widget has no stored value or the stored value fails to parse.
     */
    public static final int DEFAULT_FONT_SIZE = 18;
    public static final String DEFAULT_BG_COLOR = "#FFFFFF";
    public static final String DEFAULT_TEXT_COLOR = "#1E293B";
    public static final int DEFAULT_BG_OPACITY = 85;
    public static final String DEFAULT_LANG = "cs";
    public static final String DEFAULT_BRAND_COLOR = "#059669";

    /** Počet aktuálních úkolů z posledního sync; -1 = ještě nesynchronizováno. */
    public static final String KEY_YEAR_COUNT = "widget_year_count";

    /**
     * Status colors as opaque ARGB ints, used for summary text and by statusTextColor.
     */
    public static final int COLOR_STATUS_TODO = 0xFFEAB308;
    public static final int COLOR_STATUS_PROGRESS = 0xFF2563EB;
    public static final int COLOR_STATUS_DONE = 0xFF22C55E;
    public static final int COLOR_STATUS_OVERDUE = 0xFFEF4444;

    /**
     * Refreshes every placed instance of both widget providers; the two differ only in the layout
     * chosen inside updateAppWidget.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        updateWidgetClass(context, mgr, TasksWidget.class);
        updateWidgetClass(context, mgr, TasksWidgetCompact.class);
    }

    private static void updateWidgetClass(Context context, AppWidgetManager mgr, Class<?> cls) {
        ComponentName comp = new ComponentName(context, cls);
        // An empty id array, when no widget of this provider is placed, simply skips the loop.
        int[] ids = mgr.getAppWidgetIds(comp);
        for (int id : ids) {
            updateAppWidget(context, mgr, id);
        }
    }

    /** true, pokud daný widget je instalován jako kompaktní (malý) widget. */
    public static boolean isCompactWidget(Context context, int widgetId) {
        // INVALID_APPWIDGET_ID is never treated as compact, so callers without a real id get the
        // full layout.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return false;
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // Membership is decided by asking the system which ids belong to the compact provider, not
        // by anything stored in preferences.
        for (int id : mgr.getAppWidgetIds(new ComponentName(context, TasksWidgetCompact.class))) {
            if (id == widgetId) return true;
        }
        return false;
    }

    /**
     * Builds the per-instance key, e.g. keyed("widget_font_size", 7) gives "widget_font_size_7".
     */
    public static String keyed(String base, int widgetId) {
        return base + "_" + widgetId;
    }

    // ---- per-instance nastavení ----

    public static void saveAppearance(Context context, int widgetId,
                                      int fontSize, String bgColor, String textColor, int bgOpacity) {
        // Numbers are stored as strings, which is why getFontSize and getBgOpacity parse them
        // through parseIntPref; commit writes synchronously, so the values are persisted before
        // the method returns.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(keyed(KEY_FONT_SIZE, widgetId), String.valueOf(fontSize))
                .putString(keyed(KEY_BG_COLOR, widgetId), bgColor)
                .putString(keyed(KEY_TEXT_COLOR, widgetId), textColor)
                .putString(keyed(KEY_BG_OPACITY, widgetId), String.valueOf(bgOpacity))
                .commit();
    }

    /** Uloží nastavení filtru zvolené v konfiguraci widgetu. */
    public static void saveFilter(Context context, int widgetId, String mode, String labelId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A null label is stored as "", which every reader treats as no label filter.
        prefs.edit()
                .putString(keyed(KEY_FILTER_MODE, widgetId), mode)
                .putString(keyed(KEY_FILTER_LABEL, widgetId), labelId == null ? "" : labelId)
                .commit();
    }

    /** Volá se při smazání widgetu — úklid jeho položek v SharedPreferences. */
    public static void deleteInstancePrefs(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Only the six per-instance keys are removed; global keys such as the task list or
        // language stay for the remaining widgets.
        prefs.edit()
                .remove(keyed(KEY_FONT_SIZE, widgetId))
                .remove(keyed(KEY_BG_COLOR, widgetId))
                .remove(keyed(KEY_TEXT_COLOR, widgetId))
                .remove(keyed(KEY_BG_OPACITY, widgetId))
                .remove(keyed(KEY_FILTER_MODE, widgetId))
                .remove(keyed(KEY_FILTER_LABEL, widgetId))
                .commit();
    }

    // ---- fallback čtení: per-instance → vestavěný default ----

    private static String getStringPref(SharedPreferences prefs, String base, int widgetId, String fallback) {
        // With an invalid id the per-instance lookup is skipped entirely and the fallback is
        // returned.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            String v = prefs.getString(keyed(base, widgetId), null);
            if (v != null) return v;
        }
        return fallback;
    }

    public static String getFilterMode(SharedPreferences prefs, int widgetId) {
        // Normalizing on read means an old stored "label" or an unknown value never reaches
        // applyFilter.
        return normalizeFilterMode(getStringPref(prefs, KEY_FILTER_MODE, widgetId, DEFAULT_FILTER_MODE));
    }

    /** Povolené režimy (stav / vše); zastaralé „label" se mění na „vše", neznámý režim spadne na default. */
    public static String normalizeFilterMode(String mode) {
        // Example: "label" and "all" both return "all", "open" returns "open", while null or "foo"
        // return "open".
        if (MODE_LABEL.equals(mode) || MODE_ALL.equals(mode)) return MODE_ALL;
        if (MODE_OPEN.equals(mode) || MODE_OVERDUE.equals(mode) || MODE_PROGRESS.equals(mode)) return mode;
        return DEFAULT_FILTER_MODE;
    }

    public static String getFilterLabel(SharedPreferences prefs, int widgetId) {
        return getStringPref(prefs, KEY_FILTER_LABEL, widgetId, "");
    }

    /** Skutečný počet aktuálních úkolů z posledního widget-sync (-1 = ještě nesynchronizováno). */
    public static int getYearTaskCount(SharedPreferences prefs) {
        // Read with getInt, so the value under this key must be stored as an int; callers check
        // for >= 0 before using it.
        return prefs.getInt(KEY_YEAR_COUNT, -1);
    }

    public static int getFontSize(SharedPreferences prefs, int widgetId) {
        // Not clamped: any integer string saved for the widget is used as is.
        return parseIntPref(prefs, KEY_FONT_SIZE, widgetId, DEFAULT_FONT_SIZE);
    }

    public static int getBgOpacity(SharedPreferences prefs, int widgetId) {
        // Clamped to 0..100, e.g. a stored "150" yields 100 and "-5" yields 0; unparsable text
        // yields 85.
        return Math.max(0, Math.min(100, parseIntPref(prefs, KEY_BG_OPACITY, widgetId, DEFAULT_BG_OPACITY)));
    }

    public static String getBgColor(SharedPreferences prefs, int widgetId) {
        return getStringPref(prefs, KEY_BG_COLOR, widgetId, DEFAULT_BG_COLOR);
    }

    public static String getSavedTextColor(SharedPreferences prefs, int widgetId) {
        // Returns only an explicit per-widget override; null means none, and callers treat "" the
        // same way.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return null;
        return prefs.getString(keyed(KEY_TEXT_COLOR, widgetId), null);
    }

    /**
     * Textová barva widgetu jako hex — uložený override, jinak automatický kontrast k pozadí.
     */
    public static String getTextColorHex(SharedPreferences prefs, int widgetId) {
        String saved = getSavedTextColor(prefs, widgetId);
        // The saved override is only prefixed with "#" here and returned without being parsed.
        if (saved != null && !saved.isEmpty()) return normalizeHex(saved);
        int argb = getContrastTextColor(getBgColor(prefs, widgetId), getBgOpacity(prefs, widgetId));
        // The alpha channel of the computed color is dropped by colorToHex.
        return colorToHex(argb);
    }

    public static String getLang(SharedPreferences prefs) {
        // Only "en", "de" and "cs" are accepted; anything else becomes "cs".
        String lang = prefs.getString(KEY_LANG, DEFAULT_LANG);
        if ("en".equals(lang) || "de".equals(lang) || "cs".equals(lang)) return lang;
        return DEFAULT_LANG;
    }

    // ---- lokalizace widgetu ----
    // Řetězce se čtou z res/ v jazyce uloženém v nastavení widgetu.

    public static Context wrapLocale(Context ctx) {
        // Builds a Context whose resources resolve in the widget language regardless of the device
        // locale; the tr helpers call this on each lookup.
        String lang = getLang(ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        Locale loc = new Locale(lang);
        android.content.res.Configuration conf = new android.content.res.Configuration(ctx.getResources().getConfiguration());
        conf.setLocale(loc);
        return ctx.createConfigurationContext(conf);
    }

    public static String tr(Context ctx, String key) {
        Context lc = wrapLocale(ctx);
        // Strings are found by resource name at runtime, so a key without a matching string
        // resource makes the method return the key text itself.
        int id = lc.getResources().getIdentifier(key, "string", lc.getPackageName());
        if (id == 0) return key;
        return lc.getString(id);
    }

    public static String tr(Context ctx, String key, Object... args) {
        Context lc = wrapLocale(ctx);
        int id = lc.getResources().getIdentifier(key, "string", lc.getPackageName());
        if (id == 0) return key;
        // args fill the format placeholders of the localized string.
        return lc.getString(id, args);
    }

    public static String trQty(Context ctx, String key, int qty) {
        Context lc = wrapLocale(ctx);
        // qty is passed twice: once to choose the plural form and once as the format argument; a
        // missing plurals resource yields just the number.
        int id = lc.getResources().getIdentifier(key, "plurals", lc.getPackageName());
        if (id == 0) return String.valueOf(qty);
        return lc.getResources().getQuantityString(id, qty, qty);
    }

    // ---- texty a popisky ----

    public static String getEmptyMessage(Context ctx, String filterMode, String filterLabelId) {
        // An active label filter takes precedence over the status mode when choosing the empty
        // message.
        if (filterLabelId != null && !filterLabelId.trim().isEmpty()) {
            return tr(ctx, "widget_empty_label");
        }
        if (MODE_ALL.equals(filterMode)) return tr(ctx, "widget_empty_all");
        if (MODE_OVERDUE.equals(filterMode)) return tr(ctx, "widget_empty_overdue");
        if (MODE_PROGRESS.equals(filterMode)) return tr(ctx, "widget_empty_progress");
        return tr(ctx, "widget_empty_open");
    }

    public static String getUntitledTitle(Context ctx) {
        return tr(ctx, "widget_untitled");
    }

    /**
     * Any mode other than all, overdue and progress gets the open label, since getFilterMode has
     * already normalized it.
     */
    public static String getFilterModeLabel(Context ctx, SharedPreferences prefs, int widgetId) {
        String mode = getFilterMode(prefs, widgetId);
        if (MODE_ALL.equals(mode)) return tr(ctx, "widget_mode_all");
        if (MODE_OVERDUE.equals(mode)) return tr(ctx, "widget_mode_overdue");
        if (MODE_PROGRESS.equals(mode)) return tr(ctx, "widget_mode_progress");
        return tr(ctx, "widget_mode_open");
    }

    public static String buildHeaderTitle(Context ctx, SharedPreferences prefs, int widgetId, int count) {
        // Formats the app name and the count into the localized header string.
        return tr(ctx, "widget_header_count", tr(ctx, "widget_app_name"), count);
    }

    /**
     * Returns plain mode text when no label filter is set or the label id is not found in
     * widget_labels; otherwise the label name inside the combined text is tinted with the label's
     * own color.
     */
    public static CharSequence buildHeaderSubtitle(Context ctx, SharedPreferences prefs, int widgetId, int fallbackSubColor) {
        String modeLabel = getFilterModeLabel(ctx, prefs, widgetId);
        String labelId = getFilterLabel(prefs, widgetId);
        String labelName = findLabelName(prefs, labelId);
        if (labelName.isEmpty()) return modeLabel;

        String full = tr(ctx, "widget_header_filter_label", modeLabel, labelName);
        // lastIndexOf locates the name as inserted by the format; if the translated text does not
        // contain it, the unstyled text is returned.
        int start = full.lastIndexOf(labelName);
        if (start < 0) return full;

        SpannableString out = new SpannableString(full);
        // The exclusive-exclusive span covers exactly the label name, and findLabelColor falls
        // back to fallbackSubColor when the label has no parsable color.
        out.setSpan(
                new ForegroundColorSpan(findLabelColor(prefs, labelId, fallbackSubColor)),
                start,
                start + labelName.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return out;
    }

    /**
     * Produces the one-line status for the compact widget: text and color are chosen by filter
     * mode, and the count comes from the same filtered list the full widget shows.
     */
    public static CompactSummary buildCompactSummary(Context ctx, SharedPreferences prefs, int widgetId) {
        String mode = getFilterMode(prefs, widgetId);
        String labelId = getFilterLabel(prefs, widgetId);
        List<JSONObject> filtered = getFilteredTasksList(ctx, widgetId);
        int count = filtered.size();
        String labelName = findLabelName(prefs, labelId);

        // Overdue and progress modes show the filtered count in the matching status color and,
        // when a label filter is set, append " · " plus its name.
        if (MODE_OVERDUE.equals(mode)) {
            return new CompactSummary(appendLabel(trQty(ctx, "widget_compact_overdue", count), labelName), COLOR_STATUS_OVERDUE);
        }
        if (MODE_PROGRESS.equals(mode)) {
            return new CompactSummary(appendLabel(trQty(ctx, "widget_compact_progress", count), labelName), COLOR_STATUS_PROGRESS);
        }
        if (MODE_ALL.equals(mode)) {
            // With a label the name is part of the localized string itself, so appendLabel is not
            // used here.
            if (!labelName.isEmpty()) return new CompactSummary(tr(ctx, "widget_compact_label", count, labelName), COLOR_STATUS_TODO);
            int brand;
            // The brand color falls back to the default when the stored value cannot be parsed.
            try { brand = Color.parseColor(normalizeHex(prefs.getString("widget_brand_color", DEFAULT_BRAND_COLOR))); }
            catch (Exception ignored) { brand = Color.parseColor(DEFAULT_BRAND_COLOR); }
            return new CompactSummary(tr(ctx, "widget_mode_all") + " \u00b7 " + count, brand);
        }

        // Výchozí režim „nedokončené" — kompaktní widget dá přednost naléhavosti (po termínu, dneska),
        // teprve pak stávající počet nedokončených.
        int overdueCount = countOverdue(filtered);
        // Example: with 5 open tasks of which 2 are overdue and 1 is due today, the result is the
        // overdue text for 2 in red; with none overdue and 1 due today it is the today text for 1;
        // with neither it is the open text for 5 in the brand color.
        if (overdueCount > 0) {
            return new CompactSummary(appendLabel(trQty(ctx, "widget_compact_overdue", overdueCount), labelName), COLOR_STATUS_OVERDUE);
        }
        int todayCount = countDueToday(filtered);
        if (todayCount > 0) {
            return new CompactSummary(appendLabel(tr(ctx, "widget_compact_today", todayCount), labelName), COLOR_STATUS_TODO);
        }
        int brand;
        try { brand = Color.parseColor(normalizeHex(prefs.getString("widget_brand_color", DEFAULT_BRAND_COLOR))); }
        catch (Exception ignored) { brand = Color.parseColor(DEFAULT_BRAND_COLOR); }
        return new CompactSummary(appendLabel(trQty(ctx, "widget_compact_open", count), labelName), brand);
    }

    /**
     * A null or empty label name leaves the text unchanged.
     */
    private static String appendLabel(String base, String labelName) {
        return (labelName == null || labelName.isEmpty()) ? base : base + " \u00b7 " + labelName;
    }

    /**
     * Counts tasks for which isOverdueNow holds; done tasks never count.
     */
    private static int countOverdue(List<JSONObject> tasks) {
        int n = 0;
        for (JSONObject t : tasks) if (isOverdueNow(t)) n++;
        return n;
    }

    private static int countDueToday(List<JSONObject> tasks) {
        int n = 0;
        for (JSONObject t : tasks) if (isDueToday(t)) n++;
        return n;
    }

    /**
     * Looks up a label object by trimmed id in the global widget_labels JSON array; a blank id, no
     * match or unparsable JSON all give null.
     */
    private static JSONObject findLabel(SharedPreferences prefs, String labelId) {
        if (labelId == null) labelId = "";
        labelId = labelId.trim();
        if (labelId.isEmpty()) return null;
        try {
            JSONArray labels = new JSONArray(prefs.getString("widget_labels", "[]"));
            for (int i = 0; i < labels.length(); i++) {
                JSONObject label = labels.optJSONObject(i);
                // Stored ids are trimmed before comparing, so " 12 " matches "12".
                if (label != null && labelId.equals(label.optString("id", "").trim())) return label;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String findLabelName(SharedPreferences prefs, String labelId) {
        JSONObject label = findLabel(prefs, labelId);
        if (label == null) return "";
        // Returns "" when the label is missing, which callers read as no label name to show.
        return label.optString("name", "").trim();
    }

    private static int findLabelColor(SharedPreferences prefs, String labelId, int fallback) {
        JSONObject label = findLabel(prefs, labelId);
        if (label == null) return fallback;
        String hex = label.optString("color", "").trim();
        if (hex.isEmpty()) return fallback;
        try {
            // Malformed color text makes parseColor throw, and the fallback is used instead.
            return Color.parseColor(hex);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    // ---- data: načtení úkolů z widget_tasks a filtrování ----

    public static List<JSONObject> getFilteredTasksList(Context context, int widgetId) {
        // Reads the global task JSON, filters it with this widget's mode and label, drops
        // non-object entries and sorts; a parse or filter failure yields an empty list rather than
        // an exception.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray tasks;
        try {
            tasks = applyFilter(new JSONArray(prefs.getString("widget_tasks", "[]")),
                    getFilterMode(prefs, widgetId), getFilterLabel(prefs, widgetId));
        } catch (Exception ignored) {
            tasks = new JSONArray();
        }
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task != null) result.add(task);
        }
        // Sorting happens after filtering, so only kept tasks are compared.
        Collections.sort(result, WidgetHelper::compareWidgetTasks);
        return result;
    }

    // ---- vzhled ----

    public static WidgetAppearance getAppearance(Context ctx, SharedPreferences prefs, int widgetId) {
        // Groups the values the views need: font size, main text color, and a secondary color
        // chosen by whether the main color is light.
        int fontSize = getFontSize(prefs, widgetId);
        int opacity = getBgOpacity(prefs, widgetId);
        String bgColor = getBgColor(prefs, widgetId);
        int textColor = resolveTextColor(prefs, widgetId, bgColor, opacity);
        boolean light = isLightColor(textColor);
        int subTextColor = resolveSubTextColor(light);
        return new WidgetAppearance(fontSize, textColor, subTextColor);
    }

    /**
     * An override that fails to parse is ignored, and the automatic contrast color is used.
     */
    private static int resolveTextColor(SharedPreferences prefs, int widgetId, String bgColor, int opacity) {
        String saved = getSavedTextColor(prefs, widgetId);
        if (saved != null && !saved.isEmpty()) {
            try {
                return Color.parseColor(normalizeHex(saved));
            } catch (Exception ignored) {
            }
        }
        return getContrastTextColor(bgColor, opacity);
    }

    /**
     * Keeps only the RGB bits, e.g. 0xFF1E293B becomes "#1E293B".
     */
    public static String colorToHex(int argb) {
        return String.format("#%06X", 0xFFFFFF & argb);
    }

    /**
     * Weighted luminance on a 0..1 scale; white gives 1.0 and counts as light, black gives 0.
     */
    private static boolean isLightColor(int color) {
        double r = Color.red(color) / 255.0;
        double g = Color.green(color) / 255.0;
        double b = Color.blue(color) / 255.0;
        double luminance = (0.2126 * r) + (0.7152 * g) + (0.0722 * b);
        return luminance > 0.6;
    }

    // ---- data: filtrování JSONArray (vrací nové pole, za zdroj nikdy nesahá) ----

    public static JSONArray applyFilter(JSONArray tasks, String mode, String labelId) {
        // Normalizing here lets the method accept raw stored modes as well.
        mode = normalizeFilterMode(mode);
        labelId = labelId == null ? "" : labelId.trim();
        List<JSONObject> keep = new ArrayList<>();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task == null) continue;
            if (!matchesStatus(task, mode)) continue;
            // A task passes only if it matches the status rule and, when a label id is given,
            // carries that label.
            if (!labelId.isEmpty() && !hasLabel(task, labelId)) continue;
            keep.add(task);
        }
        JSONArray out = new JSONArray();
        for (JSONObject t : keep) out.put(t);
        return out;
    }

    /**
     * Every mode first requires the task to belong to the current year; open mode, the default,
     * then keeps every task that is not done, including overdue ones.
     */
    private static boolean matchesStatus(JSONObject task, String mode) {
        if (!isInCurrentYear(task)) return false;
        if (MODE_ALL.equals(mode)) return true;
        if (MODE_OVERDUE.equals(mode)) return isOverdueNow(task);
        if (MODE_PROGRESS.equals(mode)) return MODE_PROGRESS.equals(statusKeyOf(task));
        return !"done".equals(statusKeyOf(task));
    }

    /** Rozhoduje pole inYear; bez něj rok termínu. Úkol bez termínu se nepočítá. */
    private static boolean isInCurrentYear(JSONObject task) {
        // optBoolean defaults to false, so an inYear value that is neither a boolean nor the text
        // true or false excludes the task.
        if (task.has("inYear")) return task.optBoolean("inYear", false);
        int[] ymd = parseDueYmd(task);
        if (ymd == null) return false;
        // Compares against the device's current local year, so the same data can filter
        // differently after the year changes.
        return ymd[0] == java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
    }

    /** Řazení řádků widgetu: nedokončené před dokončenými, uvnitř skupiny po termínu vzestupně
     *  (dřívější první), úkoly bez termínu až za datovanými; final tie-breaker je podle názvu. */
    private static int compareWidgetTasks(JSONObject left, JSONObject right) {
        // Done and overdue states are recomputed on each comparison, so the resulting order
        // depends on the current date.
        boolean leftDone = "done".equals(statusKeyOf(left));
        boolean rightDone = "done".equals(statusKeyOf(right));
        if (leftDone != rightDone) return leftDone ? 1 : -1;

        // Po termínu nahoru uvnitř skupiny nedokončených.
        boolean leftOverdue = isOverdueNow(left);
        boolean rightOverdue = isOverdueNow(right);
        if (leftOverdue != rightOverdue) return leftOverdue ? -1 : 1;

        String leftDue = left.optString("dueDate", "");
        String rightDue = right.optString("dueDate", "");
        // Plain string comparison orders YYYY-MM-DD due dates chronologically because the fields
        // are zero-padded and most significant first.
        if (!leftDue.isEmpty() && !rightDue.isEmpty() && !leftDue.equals(rightDue)) return leftDue.compareTo(rightDue);
        if (!leftDue.isEmpty() && rightDue.isEmpty()) return -1;
        if (leftDue.isEmpty() && !rightDue.isEmpty()) return 1;

        return left.optString("title", "").compareToIgnoreCase(right.optString("title", ""));
    }

    static String statusKeyOf(JSONObject task) {
        String key = task.optString("statusKey", "").trim().toLowerCase(Locale.ROOT);
        if ("todo".equals(key) || MODE_PROGRESS.equals(key) || "done".equals(key)) return key;
        String status = foldStatus(task.optString("status", ""));
        if (status.contains("SPLNEN") || status.equals("DONE")
                || status.equals("HOTOVY") || status.equals("COMPLETED")) return "done";
        if (status.contains("ROZPRAC") || status.contains("INPROGRESS")
                || status.equals("PROGRESS")) return MODE_PROGRESS;
        return "todo";
    }

    static int statusTextColor(JSONObject task) {
        if (isOverdueNow(task)) return COLOR_STATUS_OVERDUE;
        String key = statusKeyOf(task);
        if (MODE_PROGRESS.equals(key)) return COLOR_STATUS_PROGRESS;
        if ("done".equals(key)) return COLOR_STATUS_DONE;
        return COLOR_STATUS_TODO;
    }

    private static String foldStatus(String value) {
        // NFD splits accented letters into a base letter plus combining marks; the marks are
        // removed, the text is upper-cased with the root locale, and spaces, underscores and
        // hyphens are stripped.
        String folded = Normalizer.normalize(String.valueOf(value), Normalizer.Form.NFD);
        folded = folded.replaceAll("\\p{M}+", "").toUpperCase(Locale.ROOT);
        return folded.replaceAll("[\\s_-]+", "");
    }

    /** Po termínu = termín je v minulosti (datum lokální časové zóny) a úkol není dokončený. */
    static boolean isOverdueNow(JSONObject task) {
        // Without a parsable due date, the task's own overdue flag decides.
        if ("done".equals(statusKeyOf(task))) return false;
        int[] ymd = parseDueYmd(task);
        if (ymd == null) {
            return task.optBoolean("overdue", false);
        }
        try {
            java.util.Calendar dueEnd = java.util.Calendar.getInstance();
            // Calendar months are zero-based, hence ymd[1] - 1; the deadline is the last
            // millisecond of the due day in local time, so a task due today is not overdue until
            // that day has ended.
            dueEnd.set(ymd[0], ymd[1] - 1, ymd[2], 23, 59, 59);
            dueEnd.set(java.util.Calendar.MILLISECOND, 999);
            return dueEnd.getTimeInMillis() < System.currentTimeMillis();
        } catch (Exception ignored) {
            return task.optBoolean("overdue", false);
        }
    }

    /** Termín je dnešní den podle lokální časové zóny zařízení a úkol není dokončený. */
    static boolean isDueToday(JSONObject task) {
        // A parsed date that names an impossible month or day never equals today's fields.
        if ("done".equals(statusKeyOf(task))) return false;
        int[] ymd = parseDueYmd(task);
        if (ymd == null) return false;
        java.util.Calendar today = java.util.Calendar.getInstance();
        return today.get(java.util.Calendar.YEAR) == ymd[0]
                && today.get(java.util.Calendar.MONTH) == ymd[1] - 1
                && today.get(java.util.Calendar.DAY_OF_MONTH) == ymd[2];
    }

    private static int[] parseDueYmd(JSONObject task) {
        String dueDate = task.optString("dueDate", "").trim();
        if (dueDate.isEmpty()) return null;
        // Only the leading date is matched, so any text after the day is ignored, while any other
        // prefix gives null.
        Matcher matcher = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})").matcher(dueDate);
        if (!matcher.find()) return null;
        try {
            return new int[]{
                    Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3))
            };
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * labelIds may be a JSON array or a string holding JSON array text; anything else, or
     * unparsable text, means no labels.
     */
    private static boolean hasLabel(JSONObject task, String labelId) {
        labelId = labelId == null ? "" : labelId.trim();
        if (labelId.isEmpty()) return false;

        JSONArray labels = task.optJSONArray("labelIds");
        if (labels == null) {
            Object raw = task.opt("labelIds");
            if (raw instanceof String) {
                String text = ((String) raw).trim();
                if (text.startsWith("[")) {
                    try { labels = new JSONArray(text); } catch (Exception ignored) {}
                }
            }
        }
        if (labels == null) return false;

        for (int i = 0; i < labels.length(); i++) {
            // Elements are compared as trimmed strings, so a numeric id 5 in the array matches the
            // label id "5".
            if (labelId.equals(String.valueOf(labels.opt(i)).trim())) return true;
        }
        return false;
    }

    // ---- pomocné metody ----

    private static int parseIntPref(SharedPreferences prefs, String base, int widgetId, int fallback) {
        // Follows the same per-instance-then-fallback rule as getStringPref, and non-numeric text
        // also falls back.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Integer v = tryParseInt(prefs, keyed(base, widgetId));
            if (v != null) return v;
        }
        return fallback;
    }

    private static Integer tryParseInt(SharedPreferences prefs, String key) {
        try {
            String v = prefs.getString(key, null);
            return v == null ? null : Integer.parseInt(v);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Converts a 0..100 opacity to alpha, e.g. 85 gives round(216.75) = 217; an unparsable color
     * becomes white with that alpha.
     */
    public static int withOpacity(String bgColor, int opacity) {
        try {
            int color = Color.parseColor(normalizeHex(bgColor));
            return Color.argb(Math.round(255f * opacity / 100f),
                    Color.red(color), Color.green(color), Color.blue(color));
        } catch (Exception ignored) {
            return Color.argb(Math.round(255f * opacity / 100f), 255, 255, 255);
        }
    }

    /**
     * Picks dark or light text by blending the background luminance toward 0.85 in proportion to
     * transparency. Example: white at 85 gives 1.0×0.85 + 0.15×0.85 = 0.9775, above 0.6, so
     * DEFAULT_TEXT_COLOR; black at 85 gives 0.1275, so the light color; at opacity 0 the blend is
     * 0.85 and the text is dark.
     */
    public static int getContrastTextColor(String bgColor, int opacity) {
        try {
            int color = Color.parseColor(normalizeHex(bgColor));
            double r = Color.red(color) / 255.0;
            double g = Color.green(color) / 255.0;
            double b = Color.blue(color) / 255.0;
            double base = (0.2126 * r) + (0.7152 * g) + (0.0722 * b);
            double alpha = opacity / 100.0;
            double mixed = base * alpha + (1.0 - alpha) * 0.85;
            return Color.parseColor(mixed > 0.6 ? DEFAULT_TEXT_COLOR : "#F8FAFC");
        } catch (Exception ignored) {
            // An unparsable background color gives a fixed gray.
            return Color.parseColor("#333333");
        }
    }

    /**
     * w and h are in pixels while the radius is in dp, e.g. 16 dp on a density-2.0 screen gives a
     * 32 px corner radius.
     */
    public static Bitmap createRoundedBitmap(int w, int h, int color, float radiusDp, Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;
        float radius = radiusDp * density;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        c.drawRoundRect(new RectF(0, 0, w, h), radius, radius, p);
        return bmp;
    }

    private static String normalizeHex(String color) {
        // Null or empty input falls back to the default background hex, and a missing "#" is
        // added, e.g. "059669" becomes "#059669".
        if (color == null || color.isEmpty()) return DEFAULT_BG_COLOR;
        return color.startsWith("#") ? color : "#" + color;
    }

    /**
     * Returns 0 when no resource of that name and type exists; updateAppWidget checks for 0 before
     * using each id.
     */
    private static int getID(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    // ---- interní aktualizace widgetu ----

    private static int resolveSubTextColor(boolean light) {
        // A light main text color gets the lighter secondary shade.
        return Color.parseColor(light ? "#94A3B8" : "#64748B");
    }

    private static int pendingIntentFlags() {
        // FLAG_MUTABLE existuje od Android 12 (API 31).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // The list click template must be mutable so that fill-in intents from individual rows
            // can be merged into it.
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /** Souhrnný stav kompaktního widgetu — text a jeho barva. */
    public static class CompactSummary {
        public final String text;
        public final int color;
        CompactSummary(String text, int color) { this.text = text; this.color = color; }
    }

    /**
     * Holds the view styling that getAppearance derives for one widget.
     */
    public static class WidgetAppearance {
        public final int fontSize;
        public final int textColor;
        public final int subTextColor;
        WidgetAppearance(int fontSize, int textColor, int subTextColor) {
            this.fontSize = fontSize;
            this.textColor = textColor;
            this.subTextColor = subTextColor;
        }
    }

    /**
     * Rebuilds one widget completely: layout by provider type, background bitmap, list adapter or
     * compact summary, header and button intents; it then pushes the views and tells the list to
     * reload.
     */
    static void updateAppWidget(Context context, AppWidgetManager mgr, int widgetId) {
        boolean compact = isCompactWidget(context, widgetId);
        int layoutId = getID(context, compact ? "widget_layout_compact" : "widget_layout", "layout");
        // Without the layout resource nothing is pushed, and the widget keeps its previous views.
        if (layoutId == 0) return;
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        // Set before the try block, so the new-entry button is still tinted when anything inside
        // the try fails.
        int btnPlusColor = Color.parseColor(DEFAULT_BRAND_COLOR);

        // listView is resolved outside the try because the final notifyAppWidgetViewDataChanged
        // needs it; compact widgets keep 0 and so never get a list adapter or refresh.
        int bg = 0, listView = compact ? 0 : getID(context, "tasks_list", "id");
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String brandColor = prefs.getString("widget_brand_color", DEFAULT_BRAND_COLOR);
            String mode = getFilterMode(prefs, widgetId);
            WidgetAppearance look = getAppearance(context, prefs, widgetId);
            int baseSize = look.fontSize;
            // The background opacity becomes the alpha of the fill color drawn into the bitmap.
            int computedBgColor = withOpacity(getBgColor(prefs, widgetId), getBgOpacity(prefs, widgetId));
            int subTextColor = look.subTextColor;

            try { btnPlusColor = Color.parseColor(normalizeHex(brandColor)); }
            catch (Exception ignored) { btnPlusColor = Color.parseColor(DEFAULT_BRAND_COLOR); }

            bg = getID(context, "widget_bg", "id");
            if (bg != 0) {
                // The bitmap size is fixed per variant rather than measured from the placed
                // widget.
                int height = compact ? 160 : 700;
                views.setImageViewBitmap(bg, createRoundedBitmap(900, height, computedBgColor, 16f, context));
            }

            // The empty-text view and the task list exist only in the full layout.
            if (!compact) {
            int emptyView = getID(context, "empty_view", "id");
            if (emptyView != 0) {
                views.setTextViewText(emptyView, getEmptyMessage(context, mode, getFilterLabel(prefs, widgetId)));
                // Slightly smaller than the base size but never below 12 sp, e.g. 18 gives 16 and
                // 13 gives 12.
                views.setTextViewTextSize(emptyView, TypedValue.COMPLEX_UNIT_SP, Math.max(12, baseSize - 2));
                views.setTextColor(emptyView, subTextColor);
            }
            if (listView != 0) {
                Intent svc = new Intent(context, WidgetListService.class);
                svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // The data URI carries the extras into the intent's identity; without it, intents
                // differing only by widget id compare equal, and the system could serve every
                // widget's list from one factory.
                svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
                views.setRemoteAdapter(listView, svc);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage(context.getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Identical intents with identical request codes share one PendingIntent, so
                // adding the widget id keeps one template per widget.
                PendingIntent pi = PendingIntent.getActivity(context, 400000 + widgetId, intent, pendingIntentFlags());
                views.setPendingIntentTemplate(listView, pi);

                // The empty view is shown automatically when the adapter reports no rows.
                if (emptyView != 0) views.setEmptyView(listView, emptyView);
            }
            }

            int titleId = getID(context, "widget_title", "id");
            if (titleId != 0) {
                // Starts from the widget's filtered count, e.g. 4 open tasks in the current year
                // gives 4.
                int count = getFilteredTasksList(context, widgetId).size();
                // V kompaktním widgetu a v režimu „vše" bez štítku má přednost počet
                // z posledního sync, pokud už je k dispozici.
                if (compact || (MODE_ALL.equals(mode) && getFilterLabel(prefs, widgetId).isEmpty())) {
                    // -1 means no sync yet, so the filtered count is kept.
                    int yearCount = getYearTaskCount(prefs);
                    if (yearCount >= 0) count = yearCount;
                }

                // The title takes the brand color parsed above for the add button.
                views.setTextColor(titleId, btnPlusColor);

                // Base codes 100 to 104 times 100000 plus the widget id keep each button's
                // PendingIntent separate for widget ids below 100000.
                views.setOnClickPendingIntent(titleId, createIntent(context, "ukoly://home", 102, widgetId));
                views.setTextViewText(titleId, buildHeaderTitle(context, prefs, widgetId, count));
                // The compact title is four sp below the base size but at least 11, e.g. 18 gives
                // 14.
                if (compact) {
                    // Kompaktní widget: místo seznamu položek jen jednořádkový souhrn stavu.
                    views.setTextViewTextSize(titleId, TypedValue.COMPLEX_UNIT_SP, Math.max(11, baseSize - 4));
                    CompactSummary summary = buildCompactSummary(context, prefs, widgetId);
                    int summaryId = getID(context, "widget_summary", "id");
                    if (summaryId != 0) {
                        views.setTextViewText(summaryId, summary.text);
                        views.setTextColor(summaryId, summary.color);
                        // The summary is the largest text on the compact widget, two sp above the
                        // base size.
                        views.setTextViewTextSize(summaryId, TypedValue.COMPLEX_UNIT_SP, baseSize + 2);
                        views.setOnClickPendingIntent(summaryId, createIntent(context, "ukoly://home", 103, widgetId));
                    }
                } else {
                    views.setTextViewTextSize(titleId, TypedValue.COMPLEX_UNIT_SP, baseSize + 2);
                    int subtitleId = getID(context, "widget_subtitle", "id");
                    if (subtitleId != 0) {
                        views.setTextColor(subtitleId, subTextColor);
                        // Four sp below base but at least 13, e.g. 18 gives 14 and 15 gives 13.
                        views.setTextViewTextSize(subtitleId, TypedValue.COMPLEX_UNIT_SP, Math.max(13, baseSize - 4));
                        views.setTextViewText(subtitleId, buildHeaderSubtitle(context, prefs, widgetId, subTextColor));
                        views.setOnClickPendingIntent(subtitleId, createIntent(context, "ukoly://home", 104, widgetId));
                    }
                }
            }

            int btnSettingsId = getID(context, "btn_settings", "id");
            if (btnSettingsId != 0) {
                views.setOnClickPendingIntent(btnSettingsId, createConfigIntent(context, widgetId));
                // Tints the settings icon with the main text color so it keeps the same contrast
                // against the background.
                views.setInt(btnSettingsId, "setColorFilter", look.textColor);
                views.setContentDescription(btnSettingsId, tr(context, "widget_settings_cd"));
            }
        } catch (Exception ignored) {}

        // Any exception in the block above is swallowed, so the add button still gets its click
        // and tint here and the widget is still pushed with whatever was set before the failure.
        int btnPlusId = getID(context, "btn_new", "id");
        if (btnPlusId != 0) {
            views.setOnClickPendingIntent(btnPlusId, createIntent(context, "ukoly://new", 100, widgetId));
            views.setInt(btnPlusId, "setColorFilter", btnPlusColor);
        }

        mgr.updateAppWidget(widgetId, views);
        // Called after the update so the list factory reloads its rows with the new data.
        if (listView != 0) mgr.notifyAppWidgetViewDataChanged(widgetId, listView);
    }

    /**
     * Opens the configuration screen for this widget; the id travels as an extra, so the
     * widget-specific request code keeps one PendingIntent per widget.
     */
    private static PendingIntent createConfigIntent(Context context, int widgetId) {
        Intent intent = new Intent(context, WidgetConfigActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, widgetId + 200000, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent createIntent(Context context, String url, int baseCode, int widgetId) {
        // Opens the given deep link, restricted to this app's own package; the URL decides which
        // screen is shown.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, baseCode * 100000 + widgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
