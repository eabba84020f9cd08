// Stand-in for datatransport's creation context (not served here): a context with its two clocks.
package app.runtime;

import android.content.Context;

import app.cache.InterceptorCache;
import app.support.SupportBridge;

public final class RuntimeContext {
    public final Context context;
    public final SupportBridge wallClock;
    public final InterceptorCache monotonicClock;

    public RuntimeContext(Context context, SupportBridge wallClock, InterceptorCache monotonicClock) {
        this.context = context;
        this.wallClock = wallClock;
        this.monotonicClock = monotonicClock;
    }
}
