// Stand-in for AndroidX WorkManager: the parameters WorkManager hands a worker it creates.
package androidx.work;

/**
 * Empty here; the library's holds the work id and input data.
 */
public final class WorkerParameters {
    WorkerParameters() {}
}
