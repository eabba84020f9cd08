// Stand-in for datatransport's SQLiteEventStore.Metadata (not served here).
package app.store;

public final class MetadataEntry {
    public final String key;
    public final String value;

    public MetadataEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
