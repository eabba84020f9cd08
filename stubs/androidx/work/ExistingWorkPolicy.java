// Stand-in for WorkManager's ExistingWorkPolicy (not served here).
package androidx.work;

/**
 * WorkManager also has APPEND and APPEND_OR_REPLACE.
 */
public enum ExistingWorkPolicy {
    REPLACE,
    KEEP
}
