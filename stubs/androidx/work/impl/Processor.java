// Stand-in for androidx.work's Processor (not served here); only a type.
package androidx.work.impl;

/**
 * An empty interface here; WorkManager's Processor is a class.
 */
public interface Processor {
}
