// Stand-in for webview_flutter_android's SslErrorType enum (not served here): c is its raw value,
// d its Kotlin companion object (whose ofRaw EnumAwareCodec inlines).
package E1;

public enum Y_2 {
    DATE_INVALID(0), EXPIRED(1), ID_MISMATCH(2), INVALID(3), NOT_YET_VALID(4), UNTRUSTED(5), UNKNOWN(6);

    /**
     * Plain object; lacks the companion's ofRaw.
     */
    public static final Object d = new Object();
    public final int c;

    Y_2(int raw) {
        this.c = raw;
    }
}
