// Stand-in for webview_flutter_android's FileChooserMode enum (not served here): c is its raw value,
// d its Kotlin companion object (whose ofRaw EnumAwareCodec inlines).
package E1;

public enum w_2 {
    OPEN(0), OPEN_MULTIPLE(1), SAVE(2), UNKNOWN(3);

    public static final Object d = new Object();
    public final int c;

    w_2(int raw) {
        this.c = raw;
    }
}
