// Stand-in for firebase-encoders' ObjectEncoder as ML Kit shades it (R8 name; the shaded copy is not served).
package Y0;

public interface d_2 {
    /** encode(value, context) */
    void a(Object value, Object encoderContext);
}
