package app.channel2;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.Intrinsics;

public abstract class CoroutineContextHelper {
    // Combining with the empty context returns the current context unchanged.
    public static CoroutineContext plus(CoroutineContext current, CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The shortcut uses an identity check against EmptyCoroutineContext, not equals.
        return CoroutineContext.DefaultImpls.plus(current, context);
    }
}
