// Stand-in for an R8 outline/utility class of the libraries (not served here): p, m and q build and
// log webview_flutter_android's error results; i, g and h join strings; k, d and r build
// firebase-encoders' field descriptors.
package A;

import android.util.Log;

public final class a_2 {
    private a_2() {}

    /** A failed callback result (Result.failure of an AndroidWebKitError), as the pigeon callers build it. */
    public static Object p(String code, String message, String details) {
        return new H1.d_2(new E1.a_2(code, message, details));
    }

    /** logNewInstanceFailure(apiName, value, exception). */
    public static void m(E1.a_2 exception, String apiName, Object value) {
        Log.w("PigeonProxyApiRegistrar", "Failed to create new Dart proxy instance of " + apiName + ": " + value + ". " + exception);
    }

    /** The connection-error form of m. */
    public static void q(String code, String message, String details, String apiName, Object value) {
        m(new E1.a_2(code, message, details), apiName, value);
    }

    public static String i(String a, Object b, String c, String d) {
        return a + b + c + d;
    }

    /** String concatenation. */
    public static String g(String a, String b) {
        return a + b;
    }

    /** String concatenation. */
    public static String h(String a, String b, String c) {
        return a + b + c;
    }

    /** A field-descriptor property: an annotation type with its value. */
    public static Object k(Class<?> annotationType, Object value) {
        return new Object[]{annotationType, value};
    }

    /** A descriptor wrapped under a tag number. */
    public static Object d(Object value, int tag) {
        return new Object[]{value, tag};
    }

    /** Builds the descriptor chain (it is already complete). */
    public static Object r(Object value) {
        return value;
    }
}
