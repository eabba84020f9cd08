// Stand-in for kotlinx.coroutines' CoroutineExceptionHandler (not served here) as a context element.
package context;

import kotlin.coroutines.CoroutineContext;

public interface ContextElement extends CoroutineContext.Element {
}
