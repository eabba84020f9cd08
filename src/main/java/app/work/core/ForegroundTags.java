package app.work.core;

import kotlin.jvm.internal.Intrinsics;

import logging.Logger2;

public abstract class ForegroundTags {
    public static final String TAG;

    static {
        String tag = Logger2.tagWithPrefix("WorkForegroundRunnable");
        // Class initialisation fails if the prefixed tag comes back null.
        Intrinsics.checkNotNullExpressionValue(tag, "tagWithPrefix(\"WorkForegroundRunnable\")");
        TAG = tag;
    }
}
