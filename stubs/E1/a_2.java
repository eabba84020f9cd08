// Stand-in for webview_flutter_android's AndroidWebKitError (not served here): c code, d message, e details.
package E1;

public final class a_2 extends Throwable {
    public final String c;
    public final String d;
    public final Object e;

    public a_2(String code, String message, String details) {
        super(message);
        this.c = code;
        this.d = message;
        this.e = details;
    }
}
