/*
 * Computes the prefixed log tag once, at class load; the check fails fast on null.
 */
package app.work.core;

import kotlin.jvm.internal.Intrinsics;

import androidx.work.Logger;

public abstract class ForegroundTags {
    public static final String TAG;

    static {
        String tag = Logger.tagWithPrefix("WorkForegroundRunnable");
        Intrinsics.checkNotNullExpressionValue(tag, "tagWithPrefix(\"WorkForegroundRunnable\")");
        TAG = tag;
    }
}
