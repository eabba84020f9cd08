// Stand-in for kotlin.Result (served, but an inline class Java cannot use): the boxed result the
// webview_flutter_android callbacks receive; c is the value, or an H1.d_2 failure.
package H1;

public final class e {
    public final Object c;

    public e(Object value) {
        this.c = value;
    }

    /** Result.exceptionOrNull of a boxed value. */
    public static Throwable a(Object value) {
        return value instanceof d_2 ? ((d_2) value).exception : null;
    }
}
