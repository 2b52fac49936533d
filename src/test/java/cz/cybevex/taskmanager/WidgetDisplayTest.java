/*
 * Places list and compact widgets over stored tasks and checks what they render. This covers the
 * list title's count, the mode subtitle with a coloured label name, rows ordered and coloured by
 * status, and the empty text for each mode. It also covers the compact summary for each mode,
 * texts in the stored language, redrawing on an options change, per-widget cleanup on deletion,
 * and the target of every tap. Most cases rest on the four tasks from storeMixedTasks.
 */
package cz.cybevex.taskmanager;

import static cz.cybevex.taskmanager.WidgetTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** What the two widgets show, and where their taps lead. */
@RunWith(RobolectricTestRunner.class)
public class WidgetDisplayTest {
    /**
     * The label's colour is used below to check the colour span on the subtitle.
     */
    private static final String LABELS = "[{\"id\":\"L1\",\"name\":\"Práce\",\"color\":\"#FF00FF\"}]";

    /** Overdue and untitled, in progress, undated open, done. */
    private static void storeMixedTasks() {
        // Task b's title is a single space and its labelIds is a string holding a JSON array, so
        // the blank-title fallback and string-encoded label ids are both exercised. Task d is done
        // and so drops out of the open views.
        store("[" + task("a", "Report", "Rozpracováno", day(3), "\"dueLabel\":\"za 3 dny\",\"labelIds\":[\"L1\"]")
                + "," + task("b", " ", "todo", day(-1), "\"dueLabel\":\"včera\",\"labelIds\":\"[\\\"L1\\\"]\"")
                + "," + task("c", "Zavolat", "todo", null, null)
                + "," + task("d", "Hotovo", "Splněno", day(-2), "\"labelIds\":[\"L1\"]") + "]", LABELS);
    }

    /**
     * The title's text colour and the indicator's colour filter must both equal the status colour.
     * A null due expects the due view to be GONE; otherwise only its text is compared.
     */
    private static void assertRow(View row, String title, String due, int color) {
        TextView titleView = row.findViewById(R.id.task_title);
        TextView dueView = row.findViewById(R.id.task_due);
        assertEquals(title, titleView.getText().toString());
        assertEquals(color, titleView.getCurrentTextColor());
        if (due == null) {
            assertEquals(View.GONE, dueView.getVisibility());
        } else {
            assertEquals(due, dueView.getText().toString());
        }
        ImageView indicator = row.findViewById(R.id.task_indicator);
        assertEquals(color, ((PorterDuffColorFilter) indicator.getColorFilter()).getColor());
    }

    @Test
    public void listWidgetShowsCountModeLabelAndOrderedRows() {
        storeMixedTasks();
        int id = place(TasksWidget.class);
        // With no filter saved, the list shows the open mode: 3 of the 4 tasks, since done task d
        // is left out.
        assertEquals("Úkoly (3)", text(id, R.id.widget_title));
        // With no brand colour stored, the title takes DEFAULT_BRAND_COLOR.
        assertEquals(Color.parseColor(WidgetHelper.DEFAULT_BRAND_COLOR), view(id, R.id.widget_title).getCurrentTextColor());
        assertEquals("Nedokončené", text(id, R.id.widget_subtitle));

        List<View> rows = rows(id);
        assertEquals(3, rows.size());
        // The overdue task comes first, then the in-progress one, then the undated one. The blank
        // title is shown as "Bez názvu".
        assertRow(rows.get(0), "Bez názvu", "včera", WidgetHelper.COLOR_STATUS_OVERDUE);
        assertRow(rows.get(1), "Report", "za 3 dny", WidgetHelper.COLOR_STATUS_PROGRESS);
        assertRow(rows.get(2), "Zavolat", null, WidgetHelper.COLOR_STATUS_TODO);

        // Adding label L1 drops c, which has no labels, so a and b remain and the count is 2.
        WidgetHelper.saveFilter(app(), id, WidgetHelper.MODE_OPEN, "L1");
        update(new TasksWidget(), id);
        assertEquals("Úkoly (2)", text(id, R.id.widget_title));
        Spanned subtitle = (Spanned) view(id, R.id.widget_subtitle).getText();
        assertEquals("Nedokončené · Práce", subtitle.toString());
        // Only the label name carries the label's colour: the span begins where "Práce" starts
        // after the separator.
        ForegroundColorSpan span = subtitle.getSpans(0, subtitle.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.parseColor("#FF00FF"), span.getForegroundColor());
        assertEquals(subtitle.toString().indexOf("Práce"), subtitle.getSpanStart(span));
        // The empty view's text follows the label filter even while rows are present.
        assertEquals("Žádné úkoly s tímto štítkem", text(id, R.id.empty_view));

        // With no label filter (an empty label id), each mode has its own empty text. All four are
        // checked against an empty task list.
        String[][] emptyByMode = {{"all", "Žádné úkoly"}, {"open", "Vše je hotovo"},
                {"overdue", "Nic není po termínu"}, {"progress", "Nic není rozpracované"}};
        store("[]", LABELS);
        for (String[] mode : emptyByMode) {
            WidgetHelper.saveFilter(app(), id, mode[0], "");
            update(new TasksWidget(), id);
            assertEquals(mode[1], text(id, R.id.empty_view));
            assertTrue(rows(id).isEmpty());
        }
    }

    /**
     * Saves the filter, redraws the compact widget, then reads its summary view.
     */
    private static TextView summary(int id, String mode, String label) {
        WidgetHelper.saveFilter(app(), id, mode, label);
        update(new TasksWidgetCompact(), id);
        return view(id, R.id.widget_summary);
    }

    private static void assertSummary(TextView summary, String text, int color) {
        assertEquals(text, summary.getText().toString());
        assertEquals(color, summary.getCurrentTextColor());
    }

    @Test
    public void compactWidgetSummarisesEachModeInItsColour() {
        int brand = Color.parseColor("#3366CC");
        // The brand colour and year count are written straight to preferences. The compact title
        // shows the year count, 42, not the number of stored tasks.
        prefs().edit().putString("widget_brand_color", "#3366CC").putInt("widget_year_count", 42).commit();
        storeMixedTasks();
        int id = place(TasksWidgetCompact.class);
        assertEquals("Úkoly (42)", text(id, R.id.widget_title));
        // In open mode one overdue task outranks the open count, so the summary reads "1 po
        // termínu" in the overdue colour. "all" counts all 4 tasks in the brand colour, and "all"
        // with L1 counts a, b and d.
        assertSummary(summary(id, "open", ""), "1 po termínu", WidgetHelper.COLOR_STATUS_OVERDUE);
        assertSummary(summary(id, "overdue", "L1"), "1 po termínu · Práce", WidgetHelper.COLOR_STATUS_OVERDUE);
        assertSummary(summary(id, "progress", ""), "1 rozpracovaný", WidgetHelper.COLOR_STATUS_PROGRESS);
        assertSummary(summary(id, "all", ""), "Všechny · 4", brand);
        assertSummary(summary(id, "all", "L1"), "Práce: 3", WidgetHelper.COLOR_STATUS_TODO);

        store("[" + task("e", "Dnes", "todo", day(0), null) + "," + task("c", "Zavolat", "todo", null, null) + "]", LABELS);
        assertSummary(summary(id, "open", ""), "Dnes: 1", WidgetHelper.COLOR_STATUS_TODO);
        store("[" + task("c", "Zavolat", "todo", null, null) + "," + task("f", "Psát", "todo", null, null) + "]", LABELS);
        assertSummary(summary(id, "open", ""), "2 nedokončené", brand);
    }

    @Test
    public void resizeRedrawsAndRemovalDeletesOnlyThatWidgetsSettings() {
        int compact = place(TasksWidgetCompact.class);
        storeMixedTasks();
        // The widget was placed before the data was stored, so the summary that appears here comes
        // from the options-changed broadcast redrawing it.
        hostBroadcast(new TasksWidgetCompact(), AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, compact);
        assertEquals("1 po termínu", text(compact, R.id.widget_summary));

        int first = place(TasksWidget.class);
        int second = place(TasksWidget.class);
        for (int id : new int[]{first, second}) {
            WidgetHelper.saveAppearance(app(), id, 20, "#000000", "#FFFFFF", 50);
            WidgetHelper.saveFilter(app(), id, "all", "L1");
        }
        // Deleting the first widget removes only its keys: the second widget's settings and the
        // shared widget_tasks data stay.
        hostBroadcast(new TasksWidget(), AppWidgetManager.ACTION_APPWIDGET_DELETED, first);
        for (String key : SETTINGS) {
            assertFalse(key, prefs().contains(WidgetHelper.keyed(key, first)));
            assertTrue(key, prefs().contains(WidgetHelper.keyed(key, second)));
        }
        assertTrue(prefs().contains("widget_tasks"));
    }

    @Test
    public void widgetTextsFollowTheStoredLanguage() {
        // Per language the columns are: list title, subtitle, empty text, untitled fallback,
        // compact summary, and the settings button's content description.
        String[][] expected = {
                {"en", "Tasks (0)", "Open", "All done", "Untitled", "1 open task", "Widget settings"},
                {"de", "Aufgaben (0)", "Offen", "Alles erledigt", "Ohne Titel", "1 offene Aufgabe", "Widget-Einstellungen"}};
        for (String[] lang : expected) {
            prefs().edit().putString(WidgetHelper.KEY_LANG, lang[0]).commit();
            store("[]", "[]");
            int list = place(TasksWidget.class);
            assertEquals(lang[1], text(list, R.id.widget_title));
            assertEquals(lang[2], text(list, R.id.widget_subtitle));
            assertEquals(lang[3], text(list, R.id.empty_view));
            assertEquals(lang[6], widgets().getViewFor(list).findViewById(R.id.btn_settings).getContentDescription());
            // An empty title must show the same fallback as the blank title checked in the display
            // test.
            store("[" + task("x", "", "todo", null, null) + "]", "[]");
            assertEquals(lang[4], ((TextView) rows(list).get(0).findViewById(R.id.task_title)).getText().toString());
            // A new compact widget placed after the one-task store summarises that single open
            // task.
            int compact = place(TasksWidgetCompact.class);
            assertEquals(lang[5], text(compact, R.id.widget_summary));
        }
    }

    @Test
    public void tapsOpenTheAppTheNewTaskTheTaskAndTheSettings() {
        storeMixedTasks();
        int list = place(TasksWidget.class);
        View widget = widgets().getViewFor(list);
        assertEquals("ukoly://home", tap(widget.findViewById(R.id.widget_title)).getDataString());
        assertEquals("ukoly://home", tap(widget.findViewById(R.id.widget_subtitle)).getDataString());
        assertEquals("ukoly://new", tap(widget.findViewById(R.id.btn_new)).getDataString());
        Intent settings = tap(widget.findViewById(R.id.btn_settings));
        assertEquals(WidgetConfigActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(list, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // The row's fill-in intent, which the launcher merges into the list's template on a tap.
        int fillInTag = Resources.getSystem().getIdentifier("fillInIntent", "id", "android");
        Object response = rows(list).get(1).findViewById(R.id.list_item_root).getTag(fillInTag);
        Intent fillIn = ReflectionHelpers.getField(response, "mFillIntent");
        assertEquals("ukoly://task?id=a", fillIn.getDataString());

        int compact = place(TasksWidgetCompact.class);
        // The compact widget's summary also leads home.
        assertEquals("ukoly://home", tap(widgets().getViewFor(compact).findViewById(R.id.widget_summary)).getDataString());
    }
}
