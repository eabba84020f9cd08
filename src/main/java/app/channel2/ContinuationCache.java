/*
 * Returns the intercepted form of a continuation and caches it on the continuation itself. Only
 * M1.b_2 instances are intercepted and cached. Every other continuation is returned unchanged.
 */
package app.channel2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.jvm.internal.Intrinsics;

public abstract class ContinuationCache {
    // Returns the cached intercepted continuation, creating and storing it on first use.
    public static Continuation cacheIntercepted(Continuation continuation) {
        M1.b_2 continuationImpl;
        Intrinsics.checkNotNullParameter(continuation, "<this>");
        if (continuation instanceof M1.b_2) {
            continuationImpl = (M1.b_2) continuation;
        } else {
            continuationImpl = null;
        }
        // A continuation that is not an M1.b_2 has no cache field, so it is passed through as is.
        if (continuationImpl == null) {
            return continuation;
        }
        Continuation intercepted = continuationImpl.e_2;
        if (intercepted == null) {
            // The interceptor is looked up by ContinuationInterceptor.Key in the context that f()
            // returns.
            ContinuationInterceptor interceptor = (ContinuationInterceptor) continuationImpl.f().get(ContinuationInterceptor.Key);
            if (interceptor != null) {
                // The interceptor is cast to CoroutineDispatcher, so any other interceptor type
                // throws a ClassCastException here.
                intercepted = new kotlinx.coroutines.internal.DispatchedContinuation((kotlinx.coroutines.CoroutineDispatcher) interceptor, continuationImpl);
            } else {
                // With no interceptor in the context, the continuation itself is cached.
                intercepted = continuationImpl;
            }
            continuationImpl.e_2 = intercepted;
        }
        return intercepted;
    }
}
