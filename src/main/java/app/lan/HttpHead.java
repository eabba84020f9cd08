/*
 * Parses and writes HTTP/1.1 heads for local proxy connections. readRequest reads the request line
 * and the headers through readLine, and all of them share one 65536-byte budget. It rejects
 * malformed lines, repeated framing or authority headers and unsupported body framing. It returns
 * a LanHttpRequest holding the raw header list, a lower-cased lookup map, the Content-Length and
 * the chunked flag. Responses are either a fixed 502 text page or a head rebuilt from JSON header
 * pairs, and both send Connection: close.
 */
package app.lan;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class HttpHead {
    /**
     * Only upper-case letters, 1 to 32 of them, so "get" or "M-SEARCH" fail.
     */
    public static final Pattern methodPattern = Pattern.compile("^[A-Z]{1,32}$");
    /**
     * Header names must be 1 to 128 HTTP token characters.
     */
    public static final Pattern tokenPattern = Pattern.compile("^[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}$");


    // Reads one CRLF-terminated line of at most limit bytes, without the CRLF
    public static String readLine(BufferedInputStream input, int limit)
            throws IOException {
        // limit counts the line plus its CRLF, so below 2 not even the empty closing line fits.
        // readRequest reaches this case when earlier lines have used up the whole budget.
        if (limit < 2) {
            throw new IOException("Local HTTP headers exceed 64 KiB");
        }
        final byte[] storage = new byte[limit];
        int length = 0;
        boolean carriageReturn = false;
        // The CR is stored before its LF arrives, and the LF must be read while length < limit.
        // For limit 4, "ab" fits but "abc" throws. A lone LF, or a CR not followed by LF, stays in
        // the line as data.
        while (length < limit) {
            final int value = input.read();
            if (value == -1) {
                throw new EOFException("Local HTTP request ended early");
            }
            if (carriageReturn && value == '\n') {
                // length - 1 drops the stored CR: "GET / HTTP/1.1\r\n" fills 15 slots and returns
                // 14 characters. ISO-8859-1 maps one byte to one char, so the returned length is
                // the bytes read minus two.
                return new String(storage, 0, length - 1, StandardCharsets.ISO_8859_1);
            }
            storage[length++] = (byte) value;
            carriageReturn = value == '\r';
        }
        throw new IOException("Local HTTP line exceeds its limit");
    }

    public static LanHttpRequest readRequest(BufferedInputStream input)
            throws IOException {
        final String requestLine = readLine(input, 65536);
        // A -1 limit keeps trailing empty strings, so a doubled or trailing space gives more than
        // three parts and is rejected.
        final String[] parts = requestLine.split(" ", -1);
        if (parts.length != 3 || !methodPattern.matcher(parts[0]).matches()
                || !parts[1].startsWith("/") || parts[1].startsWith("//")
                || parts[1].length() > 16384 || !"HTTP/1.1".equals(parts[2])) {
            throw new IOException("Local HTTP request line is invalid");
        }
        // Each header is held as a {name, value} String array in arrival order, and duplicates are
        // kept.
        final ArrayList headers = new ArrayList();
        final LinkedHashMap<String, String> duplicateGuard = new LinkedHashMap<>();
        // Counts bytes read so far, CRLFs included, so the request line and all header lines
        // together stay within 65536 bytes.
        int consumed = requestLine.length() + 2;
        while (true) {
            final String line = readLine(input, 65536 - consumed);
            consumed += line.length() + 2;
            if (line.isEmpty()) {
                break;
            }
            final int separator = line.indexOf(':');
            if (separator <= 0) {
                throw new IOException("Local HTTP header is invalid");
            }
            final String name = line.substring(0, separator);
            // readLine only ends a line at CRLF, so a lone CR or LF can still reach the value and
            // is rejected by the next check.
            final String value = line.substring(separator + 1).trim();
            if (!tokenPattern.matcher(name).matches()
                    || value.indexOf('\r') != -1 || value.indexOf('\n') != -1
                    || value.length() > 32768 || headers.size() >= 200) {
                throw new IOException("Local HTTP header is invalid");
            }
            headers.add(new String[]{name, value});
            final String key = name.toLowerCase(Locale.ROOT);
            if ("host".equals(key) || "origin".equals(key) || "content-length".equals(key)
                    || "transfer-encoding".equals(key) || "upgrade".equals(key)
                    || "sec-websocket-key".equals(key) || "sec-websocket-version".equals(key)) {
                // Only these seven names must be unique. Any other repeated name overwrites its
                // entry, so the map keeps the last value while the list keeps every value.
                if (duplicateGuard.containsKey(key)) {
                    throw new IOException("Duplicate local HTTP authority or framing header");
                }
            }
            duplicateGuard.put(key, value);
        }
        final String transferEncoding = duplicateGuard.get("transfer-encoding");
        // True when any comma-separated coding is "chunked", ignoring case and surrounding spaces.
        final boolean chunked = transferEncoding != null && Arrays.stream(transferEncoding.split(",")).anyMatch(value -> "chunked".equalsIgnoreCase(value.trim()));
        // The whole value must still equal "chunked" after trimming, so "gzip, chunked" throws
        // here. Any request that passes has chunked true exactly when Transfer-Encoding is
        // present.
        if (duplicateGuard.containsKey("transfer-encoding")
                && !"chunked".equalsIgnoreCase(duplicateGuard.get("transfer-encoding").trim())) {
            throw new IOException("Unsupported local Transfer-Encoding");
        }
        final long contentLength;
        if (duplicateGuard.containsKey("content-length")) {
            // A request with both Content-Length and chunked coding is rejected rather than one of
            // them being chosen.
            if (chunked) throw new IOException("Ambiguous local HTTP body framing");
            try {
                final String value = duplicateGuard.get("content-length");
                // Only plain decimals with no leading zero or sign pass: "0" and "42" pass, "042"
                // and "-1" fail. Digits too large for a long make parseLong throw, which becomes
                // the same IOException.
                if (value == null || !value.matches("^(0|[1-9][0-9]*)$")) {
                    throw new NumberFormatException();
                }
                contentLength = Long.parseLong(value);
            } catch (NumberFormatException exception) {
                throw new IOException("Local Content-Length is invalid", exception);
            }
        } else {
            // Without Content-Length the fixed body length is 0, and this branch also covers every
            // chunked request.
            contentLength = 0;
        }
        return new LanHttpRequest(parts[0], parts[1], headers, duplicateGuard, contentLength, chunked);
    }

    /**
     * Unlisted codes get "Response", so the status line always carries a reason phrase.
     */
    public static String reasonPhrase(int status) {
        return switch (status) {
            case 101 -> "Switching Protocols";
            case 200 -> "OK";
            case 201 -> "Created";
            case 204 -> "No Content";
            case 301 -> "Moved Permanently";
            case 302 -> "Found";
            case 304 -> "Not Modified";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 409 -> "Conflict";
            case 413 -> "Content Too Large";
            case 429 -> "Too Many Requests";
            case 500 -> "Internal Server Error";
            case 502 -> "Bad Gateway";
            case 503 -> "Service Unavailable";
            default -> "Response";
        };
    }

    public static void writeBadGatewayResponse(OutputStream output)
            throws IOException {
        final byte[] body = "LAN proxy request failed".getBytes(StandardCharsets.UTF_8);
        // Content-Length is taken from the encoded body, which is 24 bytes here.
        final String head = "HTTP/1.1 502 " + reasonPhrase(502) + "\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        output.write(head.getBytes(StandardCharsets.US_ASCII));
        output.write(body);
        output.flush();
    }

    /**
     * Framing, Connection and Set-Cookie headers and any name or value with CR or LF are dropped.
     * No Content-Length is ever written, and Connection: close is always sent.
     */
    public static void writeResponseHead(
            BufferedOutputStream output,
            int status,
            JSONArray headers,
            boolean chunked,
            String origin
    )
            throws IOException, JSONException {
        final StringBuilder response = new StringBuilder("HTTP/1.1 ")
                .append(status)
                .append(' ')
                .append(reasonPhrase(status))
                .append("\r\n");
        // Each entry must be a two-element [name, value] array. Any other shape makes getJSONArray
        // or getString throw JSONException before anything is written.
        for (int index = 0; index < headers.length(); index++) {
            final JSONArray pair = headers.getJSONArray(index);
            final String name = pair.getString(0);
            final String lower = name.toLowerCase(Locale.ROOT);
            final String value = pair.getString(1);
            if ("content-length".equals(lower) || "transfer-encoding".equals(lower)
                    || "connection".equals(lower) || "set-cookie".equals(lower)
                    || name.indexOf('\r') != -1 || name.indexOf('\n') != -1
                    || value.indexOf('\r') != -1 || value.indexOf('\n') != -1) {
                continue;
            }
            // An Access-Control-Allow-Origin value ending in this fixed suffix is replaced by the
            // origin argument; every other value passes unchanged.
            final String safeValue =
                    "access-control-allow-origin".equals(lower) && value.endsWith(".lan.rensania.invalid")
                            ? origin
                            : value;
            response.append(name).append(": ").append(safeValue).append("\r\n");
        }
        response.append("Connection: close\r\n");
        if (chunked) {
            response.append("Transfer-Encoding: chunked\r\n");
        }
        response.append("\r\n");
        // The whole head is built first and then written in a single call, one ISO-8859-1 byte per
        // char.
        output.write(response.toString().getBytes(StandardCharsets.ISO_8859_1));
        output.flush();
    }
}
