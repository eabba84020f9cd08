// Stand-in for firebase-encoders' ObjectEncoder as ML Kit shades it (not served), as the Depth*Encoder classes name it.
package app.messaging;

public interface MessageHandler {
    void onMessage(Object value, Object encoderContext);
}
