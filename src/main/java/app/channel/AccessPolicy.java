/*
 * Three access policies, each paired with a fixed integer value from 0 to 2.
 */
package app.channel;

public enum AccessPolicy {
    ALWAYS_ALLOW(0),
    COMPATIBILITY_MODE(1),
    NEVER_ALLOW(2);
    
    public static final f1.a_2 Companion = new f1.a_2();
    public final int value;
    
    AccessPolicy(int value) {
        this.value = value;
    }
}
