// Stand-in for AndroidX WorkManager: work that runs once, after its initial delay.
package androidx.work;

import java.util.concurrent.TimeUnit;

/**
 * Carries only the worker class and delay; the library's request also has an id, tags and
 * constraints.
 */
public final class OneTimeWorkRequest extends WorkRequest {
    private OneTimeWorkRequest(Class<? extends Worker> workerClass, long delayMillis) {
        super(workerClass, delayMillis, 0);
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private long delayMillis;

        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInitialDelay(long duration, TimeUnit unit) {
            delayMillis = unit.toMillis(duration);
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass, delayMillis);
        }
    }
}
