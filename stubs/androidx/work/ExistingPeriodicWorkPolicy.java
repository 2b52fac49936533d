// Stand-in for AndroidX WorkManager: what enqueueUniquePeriodicWork does with pending work.
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    /**
     * Only KEEP exists here, unlike the library's enum, which has more policies.
     */
    KEEP
}
