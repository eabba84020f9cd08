// Stand-in for firebase-components' InvalidRegistrarException (not served here; R8 name).
package W0;

public final class m_2 extends RuntimeException {
    public m_2(String message) {
        super(message);
    }

    public m_2(String message, Throwable cause) {
        super(message, cause);
    }
}
