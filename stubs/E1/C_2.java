// Stand-in for webview_flutter_android's MixedContentMode enum (not served here): c is its raw value,
// d its Kotlin companion object (whose ofRaw EnumAwareCodec inlines).
package E1;

public enum C_2 {
    ALWAYS_ALLOW(0), COMPATIBILITY_MODE(1), NEVER_ALLOW(2);

    public static final Object d = new Object();
    public final int c;

    C_2(int c) {
        this.c = c;
    }
}
