// Stand-in for firebase-encoders' ObjectEncoder as ML Kit shades it (not served), as the ThrowingHandler encoders name it.
package app.handler;

public interface MessageHandler {
    void onMessage(Object value, Object encoderContext);
}
