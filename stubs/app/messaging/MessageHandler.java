// Stand-in for firebase-encoders' ObjectEncoder (not served here), as the Depth*Stub encoders name it.
package app.messaging;

public interface MessageHandler {
    void onMessage(Object value, Object encoderContext);
}
