package app.channel2;

public abstract class ContinuationCache {
    // Returns the cached intercepted continuation, creating and storing it on first use.
    public static K1.d_2 cacheIntercepted(K1.d_2 continuation) {
        M1.b_2 continuationImpl;
        T1.h_2.e(continuation, "<this>");
        if (continuation instanceof M1.b_2) {
            continuationImpl = (M1.b_2) continuation;
        } else {
            continuationImpl = null;
        }
        // Continuations that are not M1.b_2 are returned as they are, never wrapped.
        if (continuationImpl == null) {
            return continuation;
        }
        K1.d_2 moduleData = continuationImpl.e_2;
        // The result is stored in e_2 so later calls reuse one wrapper. Without an interceptor,
        // the continuation itself is what gets cached.
        if (moduleData == null) {
            K1.f_2 interceptor = (K1.f_2) continuationImpl.f().n(K1.e.c);
            if (interceptor != null) {
                moduleData = new g2.h_2((b2.q_2) interceptor, continuationImpl);
            } else {
                moduleData = continuationImpl;
            }
            continuationImpl.e_2 = moduleData;
        }
        return moduleData;
    }
}
