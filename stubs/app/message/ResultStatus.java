// Stand-in for androidx.webkit's WebMessageCompat (not served here, R8-renamed in this app): a web
// message's data and its type (0 = string, 1 = array buffer).
package app.message;

public final class ResultStatus {
    public String data;
    public int type;

    public ResultStatus() {
    }

    public ResultStatus(String data) {
        this.data = data;
        this.type = 0;
    }
}
