// Stand-in for datatransport's SQLiteEventStore (not served here; R8 name).
package t0;

public final class g_2 {
    /** The default payload encoding. */
    public static final k0.b_2 g = new k0.b_2("proto");
}
