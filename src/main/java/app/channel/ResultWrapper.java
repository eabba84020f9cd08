package app.channel;

/** Splits a Kotlin result object into its success value and its failure exception. */
public final class ResultWrapper {
    public final Object result;
    public final Object value;
    public final Throwable exception;
    public final boolean isFailure;

    public ResultWrapper(Object obj) {
        this.result = obj;
        // Value is null for failures, and also for a success whose result was null.
        boolean failure = obj instanceof H1.d_2;
        this.value = failure ? null : obj;
        this.exception = H1.e.a(obj);
        this.isFailure = failure;
    }
}
