// Stand-in for kotlinx.coroutines' CoroutineDispatcher (not served here; R8 name).
package b2;

import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;

public abstract class q_2 implements ContinuationInterceptor {
    public abstract void dispatch(CoroutineContext context, Runnable block);
}
