/*
 * Validates a range from fromIndex to toIndex against a collection size.
 */
package app.channel2;

import app.common.NotifyCodes;

public abstract class RangeChecks {
    public static void checkFromToIndex(int fromIndex, int toIndex, int size) {
        // Bounds are checked before order, so fromIndex 5, toIndex 3 with size 2 throws
        // IndexOutOfBoundsException, not IllegalArgumentException.
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException(NotifyCodes.formatPair(fromIndex, toIndex, "fromIndex: ", " > toIndex: "));
        }
    }
}
