// Stand-in for an R8 "always throw" helper of the libraries (not served here); the same helper as u.a_2.
package app.errors;

public final class ErrorFactory {
    public static RuntimeException forValue(Object value) {
        return u.a_2.d(value);
    }
}
