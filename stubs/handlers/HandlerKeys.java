// Stand-in for kotlinx.coroutines' CoroutineExceptionHandler.Key (not served here).
package handlers;

import context.ContextElement;

import kotlin.coroutines.CoroutineContext;

public final class HandlerKeys {
    public static final CoroutineContext.Key<ContextElement> EXCEPTION_HANDLER = new CoroutineContext.Key<ContextElement>() {
    };
}
