package cz.cybevex.taskmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * WorkManager job, který obnoví widgety na ploše. Spouští se periodicky
 * i jednorázově těsně po půlnoci; po každém běhu naplánuje další půlnoční job.
 *
 * Pokud vůbec žádný widget není na ploše, refresh se nespustí — naopak
 * se zruší všechny naplánované joby a celý řetěz vyhasne.
 * Při dalším přidání widgetu si ho ensureScheduled zase nahodí.
 */
public class WidgetRefreshWorker extends Worker {
    public WidgetRefreshWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // With no widgets it cancels every job, including its own unique work. It reports success
        // so WorkManager does not retry.
        if (!WidgetRefreshScheduler.hasWidgets(ctx)) {
            WidgetRefreshScheduler.cancel(ctx); // odřízni všechny maintenance joby, šetří baterii
            return Result.success();
        }
        WidgetHelper.updateAllWidgets(ctx);
        // Re-arms the next midnight job after every run, periodic runs included.
        WidgetRefreshScheduler.scheduleMidnightRefresh(ctx);
        return Result.success();
    }
}
