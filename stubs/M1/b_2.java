// Stand-in for kotlin-stdlib's ContinuationImpl (R8 name): the real class keeps its intercepted
// continuation in a private field, which Java callers cannot reach, so this stand-in stays.
package M1;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public abstract class b_2 implements Continuation {
    /** The cached intercepted continuation. */
    public Continuation e_2;

    /** getContext */
    public abstract CoroutineContext f();

    @Override
    public CoroutineContext getContext() {
        return f();
    }
}
