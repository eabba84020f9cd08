// Stand-in for androidx.work's WorkSpec (not served here); only a type.
package androidx.work.impl.model;

/**
 * No fields here, unlike WorkManager's WorkSpec.
 */
public final class WorkSpec {
}
