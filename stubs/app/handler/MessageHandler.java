// Stand-in for firebase-encoders' ObjectEncoder (not served here), as the ThrowingHandler encoders name it.
package app.handler;

public interface MessageHandler {
    void onMessage(Object value, Object encoderContext);
}
