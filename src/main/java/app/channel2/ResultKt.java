/*
 * Helpers around Kotlin's Result.Failure: wrap a throwable, or check a result value and rethrow
 * its stored exception.
 */
package app.channel2;

import kotlin.Result.Failure;

public abstract class ResultKt {
    public static final Failure failure(Throwable th) {
        return new Failure(th);
    }

    public static final void throwIfFailure(Object obj) {
        if (obj instanceof Failure) {
            // Non-Failure values, null included, pass silently; a Failure's exception is rethrown
            // as is, checked ones included, so the throw statement never completes.
            throw ResultKt.<RuntimeException>sneakyThrow(((Failure) obj).exception);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
