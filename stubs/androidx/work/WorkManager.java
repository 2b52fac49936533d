// Stand-in for AndroidX WorkManager (not served by any registry reachable here): the members that
// this project calls, keeping unique work by name and running it on the main looper when due.
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class WorkManager {
    private static WorkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pending = new HashMap<>();

    private WorkManager(Context context) {
        this.context = context;
    }

    /** One instance per application, as the real WorkManager is one per process. */
    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context gets a fresh instance here, unlike the library's single
        // instance per process.
        if (instance == null || instance.context != app) instance = new WorkManager(app);
        return instance;
    }

    public void enqueueUniquePeriodicWork(
            String name, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        // KEEP leaves pending work of that name as it is.
        if (policy == ExistingPeriodicWorkPolicy.KEEP && pending.containsKey(name)) return;
        schedule(name, request);
    }

    public void enqueueUniqueWork(String name, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        // REPLACE cancels pending work of that name and puts this request in its place.
        schedule(name, request);
    }

    public void cancelUniqueWork(String name) {
        Runnable run = pending.remove(name);
        if (run != null) handler.removeCallbacks(run);
    }

    private void schedule(String name, WorkRequest request) {
        cancelUniqueWork(name);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Periodic work is due again one period later; one-time work is done after this run.
                if (request.periodMillis > 0) handler.postDelayed(this, request.periodMillis);
                else pending.remove(name);
                runWorker(request.workerClass);
            }
        };
        pending.put(name, run);
        handler.postDelayed(run, request.periodMillis > 0 ? request.periodMillis : request.delayMillis);
    }

    private void runWorker(Class<? extends Worker> workerClass) {
        Worker worker;
        try {
            worker = workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + workerClass.getName(), e);
        }
        // doWork runs on the main looper and its Result is ignored, whereas the library runs a
        // Worker on a background thread and acts on its result.
        worker.doWork();
    }
}
