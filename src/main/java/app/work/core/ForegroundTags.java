package app.work.core;

import checks.NullChecks;

import logging.Logger2;

public abstract class ForegroundTags {
    public static final String TAG;

    static {
        String tag = Logger2.tagWithPrefix("WorkForegroundRunnable");
        // Class initialisation fails if the prefixed tag comes back null.
        NullChecks.checkNotNullExpressionValue(tag, "tagWithPrefix(\"WorkForegroundRunnable\")");
        TAG = tag;
    }
}
