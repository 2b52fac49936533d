package cz.cybevex.taskmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Plánuje aktualizace widgetů.
 *
 *  - Periodická WorkManager práce každých 30 min.
 *  - One-time WorkManager request na příští půlnoc (00:01), který se po
 *    doběhnutí naplánuje znovu.
 *  - Nepřesný denní alarm v 06:30 přes AlarmManager.
 */
public final class WidgetRefreshScheduler {
    /**
     * Unique work names; renaming one leaves jobs enqueued under the old name, which cancel() no
     * longer reaches.
     */
    private static final String WORK_PERIODIC = "cz.cybevex.taskmanager.widget.refresh.periodic";
    private static final String WORK_MIDNIGHT = "cz.cybevex.taskmanager.widget.refresh.midnight";

    /** Ranní obnova v 06:30. */
    private static final int MORNING_HOUR = 6;
    private static final int MORNING_MINUTE = 30;

    public static final String ACTION_REFRESH = "cz.cybevex.taskmanager.WIDGET_REFRESH";

    /** Je nějaký widget pro tuto aplikaci vůbec na ploše? */
    public static boolean hasWidgets(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // A widget from either provider on the home screen is enough to keep the schedules alive.
        return mgr.getAppWidgetIds(new ComponentName(context, TasksWidget.class)).length > 0
                || mgr.getAppWidgetIds(new ComponentName(context, TasksWidgetCompact.class)).length > 0;
    }

    /**
     * Naplánuje všechny maintenance joby (ranní alarm + WorkManager jobs).
     * Periodická práce se zakládá s politikou KEEP, takže již naplánovaná
     * zůstane beze změny.
     */
    public static void ensureScheduled(Context context) {
        // The application context is used so nothing here holds on to a caller's activity.
        Context ctx = context.getApplicationContext();
        if (!hasWidgets(ctx)) {
            // Žádné widgety → zruš všechny naplánované obnovy.
            cancel(ctx);
            return;
        }
        try {
            // A 30-minute period with a 15-minute flex, so each run falls in the last 15 minutes
            // of its window.
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                    WidgetRefreshWorker.class, 30, TimeUnit.MINUTES, 15, TimeUnit.MINUTES).build();
            // KEEP stops repeated calls from restarting the period.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                    WORK_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req);
            scheduleMidnightRefresh(ctx);
        } catch (Exception ignore) {}
        // This is outside the try so the morning alarm is still set when WorkManager throws.
        scheduleMorningAlarm(ctx);
    }

    /**
     * Naplánuje one-time WorkManager job na nejbližší půlnoc. Po doběhnutí
     * volá worker {@link #scheduleMidnightRefresh} znovu, takže řetěz běží každý den.
     */
    public static void scheduleMidnightRefresh(Context context) {
        Context ctx = context.getApplicationContext();
        // Žádné widgety na ploše → nemá co refreshovat, řetěz se přestane
        // větvit. Při dalším přidání widgetu ho ensureScheduled znovu nahodí.
        if (!hasWidgets(ctx)) return;
        try {
            long delay = millisUntilNext(0, 1); // až po 00:01 (drobný offset proti přesnému rolloveru)
            OneTimeWorkRequest once = new OneTimeWorkRequest.Builder(WidgetRefreshWorker.class)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .build();
            // REPLACE keeps at most one pending midnight job, so calling this after every worker
            // run does not pile up jobs.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                    WORK_MIDNIGHT, ExistingWorkPolicy.REPLACE, once);
        } catch (Exception ignore) { /* Edge case — necháme periodic job dohnat */ }
    }

    /** Kompletně odřízne všechny maintenance joby. */
    public static void cancel(Context context) {
        Context ctx = context.getApplicationContext();
        try {
            WorkManager wm = WorkManager.getInstance(ctx);
            wm.cancelUniqueWork(WORK_PERIODIC);
            wm.cancelUniqueWork(WORK_MIDNIGHT);
        } catch (Exception ignore) {}
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(morningPendingIntent(ctx));
    }

    /** Okamžitý refresh všech widgetů. */
    public static void refreshNow(Context context) {
        WidgetHelper.updateAllWidgets(context.getApplicationContext());
    }

    // ─── Rano 06:30 inexact repeating ──
    private static final int MORNING_REQUEST_CODE = 71001;

    private static void scheduleMorningAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = morningPendingIntent(context);
        // RTC takes an absolute wall-clock time, so the delay is added to now. RTC alarms do not
        // wake the device.
        long first = System.currentTimeMillis() + millisUntilNext(MORNING_HOUR, MORNING_MINUTE);
        // setInexactRepeating — žádné SCHEDULE_EXACT_ALARM permission,
        // Android může alarm posunout dle Doze slotů. Pro ranní
        // refresh je to OK; widgety se aktualizují i tak WorkManagerem každých 30 min.
        am.setInexactRepeating(AlarmManager.RTC,
                first, AlarmManager.INTERVAL_DAY, pi);
    }

    private static PendingIntent morningPendingIntent(Context context) {
        Intent intent = new Intent(context, WidgetRefreshReceiver.class);
        intent.setAction(ACTION_REFRESH);
        // The request code, action and receiver must match those used at scheduling, or cancel()
        // misses the alarm. Newer Android versions require the mutability flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, MORNING_REQUEST_CODE, intent, flags);
    }

    /** ms do nejbližšího výskytu zadaného hour:minute v lokální časové zóně. */
    private static long millisUntilNext(int hour, int minute) {
        Calendar target = Calendar.getInstance();
        target.set(Calendar.HOUR_OF_DAY, hour);
        target.set(Calendar.MINUTE, minute);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        long nowMs = System.currentTimeMillis();
        // There is a 15-second margin: at 00:00:50, a target of 00:01 is only 10 s away, so it
        // moves to 00:01 tomorrow. The delay never comes out near zero or negative.
        if (target.getTimeInMillis() <= nowMs + 15_000) {
            target.add(Calendar.DAY_OF_YEAR, 1);
        }
        return target.getTimeInMillis() - System.currentTimeMillis();
    }

    private WidgetRefreshScheduler() {}
}
