// Stand-in for firebase-encoders' ObjectEncoder (not served here; R8 name).
package Y0;

public interface d_2 {
    /** encode(value, context) */
    void a(Object value, Object encoderContext);
}
