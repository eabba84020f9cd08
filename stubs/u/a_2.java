// Stand-in for an R8 "always throw" helper of the libraries (not served here; R8 name).
package u;

public final class a_2 {
    /** The error an encoder with no implementation throws for a value. */
    public static RuntimeException d(Object value) {
        return new IllegalStateException("No encoder for " + value);
    }
}
