// Stand-in for the Flutter embedding's KeyEventChannel.EventResponseHandler (not served here; R8 name).
package C0;

public interface F_2 {
    /** onFrameworkResponse */
    void a(boolean isEventHandled);
}
