package app.lan;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One request head read from the loopback socket by HttpHead.readRequest: headers in order as
 * [name, value] pairs, and by lower-case name (the last value).
 */
public final class LanHttpRequest {
    public final String method;
    public final String path;
    public final ArrayList<String[]> headers;
    public final LinkedHashMap<String, String> headerMap;
    public final long contentLength;
    public final boolean chunked;

    public LanHttpRequest(String method, String path, ArrayList<String[]> headers,
            LinkedHashMap<String, String> headerMap, long contentLength, boolean chunked) {
        this.method = method;
        this.path = path;
        this.headers = headers;
        this.headerMap = headerMap;
        this.contentLength = contentLength;
        this.chunked = chunked;
    }
}
