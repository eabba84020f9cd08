/*
 * Stateless value object: every instance equals every other, the hash is a fixed constant, and
 * toString always reports the same fixed logging settings.
 */
package app.channel2;

public final class CodeScannerLoggingOptions {
    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Any instance matches, since there is no state to compare.
        if (other instanceof CodeScannerLoggingOptions) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return -1084845089;
    }

    @Override
    public final String toString() {
        return "MLKitLoggingOptions{libraryName=play-services-code-scanner, enableFirelog=true, firelogEventType=1}";
    }
}
