// Stand-in for kotlinx.coroutines' DispatchedContinuation (not served here; R8 name): resumes through the dispatcher.
package g2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public final class h_2 implements Continuation {
    public final b2.q_2 dispatcher;
    public final Continuation continuation;

    public h_2(b2.q_2 dispatcher, Continuation continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
    }

    @Override
    public CoroutineContext getContext() {
        return continuation.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        dispatcher.dispatch(getContext(), () -> continuation.resumeWith(result));
    }
}
