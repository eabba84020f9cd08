// Stand-in for datatransport's TransportContext (not served here).
package app.transport;

/**
 * Compares by identity, unlike datatransport's value-based TransportContext.
 */
public final class TransportTarget {
    public final String backendName;
    public final int priority;
    public final byte[] extras;

    public TransportTarget(String backendName, int priority, byte[] extras) {
        this.backendName = backendName;
        this.priority = priority;
        this.extras = extras;
    }
}
