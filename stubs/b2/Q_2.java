// Stand-in for kotlinx.coroutines' Job (not served here; R8 name).
package b2;

public interface Q_2 {
    /** cancel(cause) */
    void b(java.util.concurrent.CancellationException cause);
}
