// Stand-in for datatransport's SQLiteEventStore.Function (not served here).
package app.store;

public interface CursorFunction {
    Object apply(Object input);
}
