// Stand-in for a merged two-field holder of the Flutter embedding (not served here): the platform-views
// handler with its controller, and the Scribe plugin's (InputMethodManager, View).
package app.core;

public final class LanKeyPair {
    public final Object first;
    public final Object second;

    public LanKeyPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
