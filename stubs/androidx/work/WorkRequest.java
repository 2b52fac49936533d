// Stand-in for AndroidX WorkManager: the worker class and timing that a request carries.
package androidx.work;

/**
 * Has no id, unlike the library's request, whose getId gives a UUID.
 */
public abstract class WorkRequest {
    final Class<? extends Worker> workerClass;
    final long delayMillis;
    final long periodMillis;

    WorkRequest(Class<? extends Worker> workerClass, long delayMillis, long periodMillis) {
        this.workerClass = workerClass;
        this.delayMillis = delayMillis;
        this.periodMillis = periodMillis;
    }
}
