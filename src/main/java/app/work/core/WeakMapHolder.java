/*
 * Shares one process-wide WeakHashMap, whose keys are held weakly, plus a singleton.
 */
package app.work.core;

import java.util.WeakHashMap;

public final class WeakMapHolder {
    public static final WeakMapHolder INSTANCE = new WeakMapHolder();

    public static final WeakHashMap entries = new WeakHashMap();
}
