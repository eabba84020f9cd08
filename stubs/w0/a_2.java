// Stand-in for datatransport's PriorityMapping (not served here; R8 name).
package w0;

public final class a_2 {
    /** toInt: the priority's ordinal. */
    public static int a(Object priority) {
        return ((Enum<?>) priority).ordinal();
    }
}
