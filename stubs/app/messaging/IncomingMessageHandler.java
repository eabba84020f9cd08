// Stand-in for the Flutter embedding's BasicMessageChannel.MessageHandler (not served here).
package app.messaging;

import app.core.RelaySlot;

public interface IncomingMessageHandler {
    void handleAccessibilityMessage(Object message, RelaySlot reply);
}
