// Stand-in for webview_flutter_android's WindowInsets enum (not served here): c is its raw value,
// d its Kotlin companion object (whose ofRaw EnumAwareCodec inlines).
package E1;

public enum r0_2 {
    SYSTEM_BARS(0), STATUS_BARS(1), NAVIGATION_BARS(2), CAPTION_BAR(3), IME(4), DISPLAY_CUTOUT(5), SYSTEM_GESTURES(6), MANDATORY_SYSTEM_GESTURES(7), TAPPABLE_ELEMENT(8);

    public static final Object d = new Object();
    public final int c;

    r0_2(int raw) {
        this.c = raw;
    }
}
