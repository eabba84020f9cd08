// Stand-in for androidx.concurrent's CallbackToFutureAdapter.Completer (not served here; R8 name).
package i;

public interface i_2 {
    /** set */
    boolean a(Object value);

    /** setException */
    boolean b(Throwable t);
}
