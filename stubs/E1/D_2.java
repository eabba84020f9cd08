// Stand-in for webview_flutter_android's OverScrollMode enum (not served here): c is its raw value,
// d its Kotlin companion object (whose ofRaw EnumAwareCodec inlines).
package E1;

public enum D_2 {
    ALWAYS(0), IF_CONTENT_SCROLLS(1), NEVER(2), UNKNOWN(3);

    public static final Object d = new Object();
    public final int c;

    D_2(int c) {
        this.c = c;
    }
}
