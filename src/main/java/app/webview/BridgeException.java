/*
 * Checked error holding an error code and a message, which WebBridgeHandler returns unchanged
 * through reply.error; a null message throws at construction.
 */
package app.webview;

import kotlin.jvm.internal.Intrinsics;

public final class BridgeException extends Exception {
    public final String code;
    public final String message;

    public BridgeException(String code, String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
        this.code = code;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
