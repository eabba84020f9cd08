// Stand-in for androidx.work's WorkSpecDao (not served here); only a type.
package androidx.work.impl.model;

/**
 * No queries here, unlike WorkManager's WorkSpecDao.
 */
public interface WorkSpecDao {
}
