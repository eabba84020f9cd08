/*
 * Illegal-argument error that carries a machine-readable code next to its message. getMessage
 * returns the message from its own field.
 */
package app.webview;

public final class RouteArgumentException extends IllegalArgumentException {
    public final String code;
    public final String message;

    public RouteArgumentException(String code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}
