// Stand-in for datatransport's Encoding (not served here).
package app.encoding;

public final class Encoding {
    public final String name;

    public Encoding(String name) {
        this.name = name;
    }
}
