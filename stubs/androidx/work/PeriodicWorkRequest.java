// Stand-in for AndroidX WorkManager: work that runs once every period.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest extends WorkRequest {
    private PeriodicWorkRequest(Class<? extends Worker> workerClass, long periodMillis) {
        super(workerClass, 0, periodMillis);
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private final long periodMillis;

        /** The flex interval is taken but not used: each run falls at the end of its period. */
        public Builder(Class<? extends Worker> workerClass, long repeatInterval, TimeUnit repeatUnit,
                       long flexInterval, TimeUnit flexUnit) {
            this.workerClass = workerClass;
            // No 15-minute minimum is applied, unlike the library, which raises shorter intervals
            // to it.
            this.periodMillis = repeatUnit.toMillis(repeatInterval);
        }

        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(workerClass, periodMillis);
        }
    }
}
