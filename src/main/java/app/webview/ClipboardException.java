package app.webview;

/**
 * Checked error with a code and message raised when the clipboard has no readable image; unlike
 * BridgeException, the message is not null-checked.
 */
public final class ClipboardException extends Exception {
    public final String code;
    public final String message;

    public ClipboardException(String code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
