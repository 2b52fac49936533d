package cz.cybevex.taskmanager;

import static cz.cybevex.taskmanager.WidgetTestSupport.day;
import static cz.cybevex.taskmanager.WidgetTestSupport.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The filter rules that both widgets rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /** Ids of the tasks that pass the filter, in the given order. */
    private static String kept(String mode, String label, String... tasks) throws Exception {
        JSONArray out = WidgetHelper.applyFilter(new JSONArray("[" + String.join(",", tasks) + "]"), mode, label);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < out.length(); i++) ids.append(out.getJSONObject(i).getString("id"));
        return ids.toString();
    }

    @Test
    public void statusesFoldAcrossLanguagesAccentsAndSeparators() throws Exception {
        String[][] cases = {{"Rozpracováno", "progress"}, {"in-progress", "progress"},
                {"Splněno", "done"}, {"hotový", "done"}, {"Completed", "done"}, {"Nový", "todo"},
                {"splněno, bylo rozpracováno", "done"}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], WidgetHelper.statusKeyOf(json("{\"status\":\"" + c[0] + "\"}")));
        }
        // The statusKey field, trimmed and case-folded, takes precedence over the status text.
        assertEquals("done", WidgetHelper.statusKeyOf(json("{\"statusKey\":\" DONE \",\"status\":\"Nový\"}")));
    }

    @Test
    public void overdueMeansAPastLocalDueDayOfAnUnfinishedTask() throws Exception {
        // A task due today is not overdue and one due yesterday is, even with a 23:00Z time. A
        // done task never is. An explicit overdue flag counts even without a date.
        assertFalse(WidgetHelper.isOverdueNow(json(task("a", "", "todo", day(0), null))));
        assertTrue(WidgetHelper.isOverdueNow(json(task("a", "", "todo", day(-1), null))));
        assertTrue(WidgetHelper.isOverdueNow(json(task("a", "", "todo", day(-1) + "T23:00:00Z", null))));
        assertFalse(WidgetHelper.isOverdueNow(json(task("a", "", "Splněno", day(-1), null))));
        assertTrue(WidgetHelper.isOverdueNow(json(task("a", "", "todo", null, "\"overdue\":true"))));
        assertEquals("b", kept("overdue", "", task("a", "", "todo", day(0), null), task("b", "", "todo", day(-3), null)));
    }

    @Test
    public void onlyTasksOfTheCurrentYearAreShown() throws Exception {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String thisYear = "{\"id\":\"a\",\"dueDate\":\"" + year + "-06-01\"}";
        String lastYear = "{\"id\":\"b\",\"dueDate\":\"" + (year - 1) + "-06-01\"}";
        String undated = "{\"id\":\"c\"}";
        String flaggedOut = "{\"id\":\"d\",\"dueDate\":\"" + year + "-06-01\",\"inYear\":false}";
        String flaggedIn = "{\"id\":\"e\",\"dueDate\":\"" + (year - 1) + "-06-01\",\"inYear\":true}";
        // Task a is from this year. Task e is from last year but flagged inYear true. The
        // last-year task b, undated c and flagged-out d are dropped, so the flag overrides the
        // date.
        assertEquals("ae", kept("all", "", thisYear, lastYear, undated, flaggedOut, flaggedIn));
    }

    @Test
    public void labelIdsMatchAsArrayOrJsonStringAndUnknownModesFallBack() throws Exception {
        String numeric = task("a", "", "todo", null, "\"labelIds\":[5, 6]");
        String asString = task("b", "", "todo", null, "\"labelIds\":\"[\\\"5\\\"]\"");
        String plain = task("c", "", "todo", null, "\"labelIds\":\"5\"");
        String none = task("d", "", "todo", null, null);
        // The label " 5 " is trimmed and matches the number 5 in an array and "5" inside a
        // string-encoded array. A plain string "5" does not match. An empty label keeps every
        // task.
        assertEquals("ab", kept("all", " 5 ", numeric, asString, plain, none));
        assertEquals("abcd", kept("all", "", numeric, asString, plain, none));

        String done = task("e", "", "Splněno", null, null);
        // The "label" mode keeps the done task as "all" does, while "weekly" drops it.
        assertEquals("ae", kept("label", "", numeric, done));
        assertEquals("a", kept("weekly", "", numeric, done));
    }
}
