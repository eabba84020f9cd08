// Stand-in for webview_flutter_android's ConsoleMessageLevel enum (not served here): c is its raw value,
// d its Kotlin companion object (whose ofRaw EnumAwareCodec inlines).
package E1;

public enum n_2 {
    DEBUG(0), ERROR(1), LOG(2), TIP(3), WARNING(4), UNKNOWN(5);

    public static final Object d = new Object();
    public final int c;

    n_2(int raw) {
        this.c = raw;
    }
}
