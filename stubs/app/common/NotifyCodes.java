// Stand-in for an R8-merged utility class of the libraries (not served here): the encoder field-descriptor
// chain helpers (the same as A.a_2's k, d, r) and a string join.
package app.common;

public final class NotifyCodes {
    public static Object bind(Class<?> annotationType, Object value) {
        return A.a_2.k(annotationType, value);
    }

    public static Object nest(Object value, int tag) {
        return A.a_2.d(value, tag);
    }

    public static Object indexed(Object value, int tag) {
        return A.a_2.d(value, tag);
    }

    public static Object seal(Object value) {
        return A.a_2.r(value);
    }

    public static Object register(Object value) {
        return A.a_2.r(value);
    }

    public static String formatPair(int first, int second, String firstLabel, String secondLabel) {
        return firstLabel + first + secondLabel + second;
    }
}
