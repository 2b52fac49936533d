/*
 * Checks the timed redraws with the clock under test control: a run just after midnight, a
 * periodic run, and the daily 06:30 RTC alarm. It also checks that removing the last widget stops
 * all of them. One test changes the default time zone to pin local time, so restoreZone puts the
 * original zone back after each test.
 */
package cz.cybevex.taskmanager;

import static cz.cybevex.taskmanager.WidgetTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The periodic and midnight work and the 06:30 alarm redraw the widgets, or stop. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshTest {
    private final ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static void storeOpenTasks(int n) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < n; i++) json.append(i > 0 ? "," : "").append(task("t" + i, "T" + i, "todo", null, null));
        store(json.append("]").toString(), "[]");
    }

    @Test
    public void midnightAndPeriodicWorkAndMorningAlarmRedrawFromStoredData() {
        // A zone where it is now 23:50, so the midnight work (00:01) comes before the first
        // periodic run (00:20).
        long utcMinute = System.currentTimeMillis() / 60_000 % 1440;
        // Example: at 10:00 UTC utcMinute is 600, so offset = (1430 - 600 + 1440) % 1440 = 830.
        // Since 830 > 720 it becomes -610 minutes, UTC-10:10, where local time is 23:50. The fold
        // keeps the zone offset within ±12 hours.
        long offset = (23 * 60 + 50 - utcMinute + 1440) % 1440;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 720 ? offset - 1440 : offset) * 60_000, "T"));
        int id = place(TasksWidget.class);
        assertEquals("Úkoly (0)", text(id, R.id.widget_title));

        storeOpenTasks(1);
        // Twelve minutes bring the clock to 00:02, past the midnight run but before the periodic
        // one. The next 18 minutes reach 00:20.
        idle(Duration.ofMinutes(12));
        assertEquals("Úkoly (1)", text(id, R.id.widget_title));

        storeOpenTasks(2);
        idle(Duration.ofMinutes(18));
        assertEquals("Úkoly (2)", text(id, R.id.widget_title));

        ScheduledAlarm morning = alarms.peekNextScheduledAlarm();
        // The next alarm is the morning one: RTC rather than a wakeup type, repeating once a day.
        assertEquals(AlarmManager.RTC, morning.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, morning.getIntervalMs());
        Calendar trigger = Calendar.getInstance();
        // The scheduler reads the clock twice, so the trigger may fall up to a second before 06:30.
        trigger.setTimeInMillis(morning.getTriggerAtMs() + 1000);
        // 6 * 60 + 30 = 390 local minutes into the day.
        assertEquals(6 * 60 + 30, trigger.get(Calendar.HOUR_OF_DAY) * 60 + trigger.get(Calendar.MINUTE));
        long ahead = morning.getTriggerAtMs() - System.currentTimeMillis();
        // The trigger must lie in the future and at most one day ahead.
        assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
        storeOpenTasks(3);
        alarms.fireAlarm(morning);
        // Firing the alarm and then idling lets the refresh it starts run before the title is
        // read.
        idle(Duration.ZERO);
        assertEquals("Úkoly (3)", text(id, R.id.widget_title));
    }

    @Test
    public void withNoWidgetPlacedTheWorkerCancelsEverything() {
        int id = place(TasksWidgetCompact.class);
        assertTrue(alarms.peekNextScheduledAlarm() != null);
        // The widget is removed without delete or disable broadcasts, so it is the scheduled run
        // within 30 minutes that must find no widget placed and cancel the alarm and pending work.
        remove(id);
        idle(Duration.ofMinutes(30));
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertFalse("work left pending", hasPendingWork());
    }

    @Test
    public void removingTheLastWidgetCancelsTheSchedulesAndItsSettings() {
        int id = place(TasksWidget.class);
        // A filter is saved so the test can check that DELETED removes it. DISABLED follows
        // because this was the last widget.
        WidgetHelper.saveFilter(app(), id, WidgetHelper.MODE_ALL, "");
        remove(id);
        TasksWidget provider = new TasksWidget();
        hostBroadcast(provider, AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
        hostBroadcast(provider, AppWidgetManager.ACTION_APPWIDGET_DISABLED, id);
        assertFalse(prefs().contains(WidgetHelper.keyed(WidgetHelper.KEY_FILTER_MODE, id)));
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertFalse("work left pending", hasPendingWork());
    }

    private static boolean hasPendingWork() {
        // A zero next-task time on the main looper means nothing is queued.
        return !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
    }
}
