// Stand-in for datatransport's SQLiteEventStore.Function (not served here; R8 name).
package t0;

public interface e {
    Object apply(Object input);
}
