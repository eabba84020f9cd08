/*
 * Four over-scroll modes, each paired with a fixed integer value from 0 to 3.
 */
package app.channel;

public enum OverScrollMode {
    ALWAYS(0),
    IF_CONTENT_SCROLLS(1),
    NEVER(2),
    UNKNOWN(3);
    
    public static final i1.a_2 Companion = new i1.a_2();
    public final int value;
    
    OverScrollMode(int value) {
        this.value = value;
    }
}
