// Stand-in for AndroidX WorkManager: what enqueueUniqueWork does with pending work.
package androidx.work;

public enum ExistingWorkPolicy {
    /**
     * Only REPLACE exists here; the library's enum also has KEEP and APPEND.
     */
    REPLACE
}
