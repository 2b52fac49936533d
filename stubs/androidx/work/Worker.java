// Stand-in for AndroidX WorkManager: a unit of work that WorkManager runs on the main looper.
package androidx.work;

import android.content.Context;

public abstract class Worker {
    private final Context context;

    public Worker(Context context, WorkerParameters params) {
        this.context = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return context;
    }

    public abstract Result doWork();

    /**
     * Only success is offered here; the library's Result also has failure and retry.
     */
    public static final class Result {
        private Result() {}

        public static Result success() {
            return new Result();
        }
    }
}
