/*
 * Static helpers only; the private constructor blocks instantiation.
 */
package bridge;

/** Profile ids as the route channel compares and stores them. */
public final class BridgeArguments {
    private BridgeArguments() {
    }

    /** Surrounding whitespace is not part of a profile id. */
    public static String normalizeProfileId(String profileId) {
        // A null id throws NullPointerException; ' abc ' becomes 'abc'.
        return profileId.trim();
    }
}
