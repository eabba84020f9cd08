// Stand-in for ML Kit's MlKitException (not served here).
package app.errors;

public final class ScanException extends Exception {
    public final int code;

    public ScanException(String message, int code) {
        super(message);
        this.code = code;
    }
}
