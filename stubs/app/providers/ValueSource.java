// Stand-in for an ML Kit value source (not served here).
package app.providers;

public interface ValueSource {
    Object obtain();
}
