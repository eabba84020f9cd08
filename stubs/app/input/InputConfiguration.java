// Stand-in for the Flutter embedding's TextInputChannel.Configuration (not served here).
package app.input;

public final class InputConfiguration {
    public Autofill autofill;

    /** The autofill part; editState is the framework's current state. */
    public static final class Autofill {
        public Object editState;
    }
}
