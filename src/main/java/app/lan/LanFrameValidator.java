/*
 * Checks a decoded LAN JSON frame against a fixed schema, throwing JSONException at the first
 * violation and returning nothing on success. validateFrame requires exactly type, channelId and
 * payload, and accepts a type from either the client or the server set. channelId must be
 * "control" for control types and a canonical UUID for all others. The payload's keys and limits
 * are then checked per type through requireExactKeys, validateHeaders and validateChunk. Frames
 * from both directions pass through the same checks.
 */
package app.lan;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LanFrameValidator {
    /**
     * The same character set as HttpHead.tokenPattern.
     */
    public static final Pattern headerNamePattern =
            Pattern.compile("^[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}$");
    /**
     * websocket_message, websocket_close and channel_cancel appear in both sets.
     */
    public static final HashSet clientFrameTypes = new HashSet(Arrays.asList(
            "http_request_start", "http_request_body", "http_request_end",
            "websocket_open", "websocket_message", "websocket_close",
            "channel_cancel", "device_revoke", "ping"));
    public static final HashSet serverFrameTypes = new HashSet(Arrays.asList(
            "http_response_start", "http_response_body", "http_response_end",
            "websocket_opened", "websocket_message", "websocket_close",
            "channel_cancel", "session_expiring", "device_revoked", "pong"));

    public static void validateHeaders(JSONArray headers)
            throws JSONException {
        // These are the same 200-header and 32768-character limits that HttpHead applies to
        // incoming requests. Values are not checked for CR or LF here, and writeResponseHead skips
        // such pairs.
        if (headers.length() > 200) {
            throw new JSONException("Too many LAN headers");
        }
        for (int index = 0; index < headers.length(); index++) {
            final JSONArray header = headers.getJSONArray(index);
            // Each entry must have exactly two elements, and getString throws JSONException when
            // an element is not a string.
            if (header.length() != 2 || !headerNamePattern.matcher(header.getString(0)).matches()
                    || header.getString(1).length() > 32768) {
                throw new JSONException("LAN header is invalid");
            }
        }
    }

    public static void requireExactKeys(JSONObject object, String... expectedKeys)
            throws JSONException {
        final HashSet expected = new HashSet(Arrays.asList(expectedKeys));
        final HashSet actual = new HashSet();
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            actual.add(keys.next());
        }
        // Set equality: a missing or extra key fails, and with no expected keys the object must be
        // empty.
        if (!actual.equals(expected)) {
            throw new JSONException("LAN JSON fields are missing or unknown");
        }
    }

    public static void requireCanonicalUuid(String value, String field)
            throws JSONException {
        try {
            final UUID parsed = UUID.fromString(value);
            // UUID.fromString also accepts shortened groups such as "1-2-3-4-5", which toString
            // expands to the full 8-4-4-4-12 form, so the comparison rejects them. Comparing
            // against the lower-cased input still lets upper-case hex pass.
            if (!parsed.toString().equals(value.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException exception) {
            // Malformed input also makes fromString throw IllegalArgumentException, and both cases
            // end up as this JSONException.
            throw new JSONException(field + " is not a canonical UUID");
        }
    }

    public static void validateChunk(JSONObject payload)
            throws JSONException {
        final long sequence = payload.getLong("sequence");
        // 9007199254740991 is 2^53 - 1, the largest integer a double holds exactly.
        if (sequence < 0 || sequence > 9007199254740991L) {
            throw new JSONException("Chunk sequence is invalid");
        }
        // Bad or non-canonical base64url throws IllegalArgumentException from LanCodec rather than
        // JSONException, so callers can see either type.
        final byte[] data = LanCodec.fromBase64Url(payload.getString("data"));
        // The limit applies to decoded bytes; 65536 bytes encode to 87382 characters.
        if (data.length > 65536) {
            throw new JSONException("Chunk is too large");
        }
    }

    public static void validateFrame(JSONObject frame)
            throws JSONException {
        requireExactKeys(frame, "type", "channelId", "payload");
        final String type = frame.getString("type");
        if (!clientFrameTypes.contains(type) && !serverFrameTypes.contains(type)) {
            throw new JSONException("LAN frame type is invalid");
        }
        final String channelId = frame.getString("channelId");
        // These five types use the literal channel "control", and every other type names its
        // channel by UUID.
        if ("ping".equals(type) || "pong".equals(type) || "session_expiring".equals(type)
                || "device_revoke".equals(type) || "device_revoked".equals(type)) {
            if (!"control".equals(channelId)) {
                throw new JSONException("Invalid control channel");
            }
        } else {
            requireCanonicalUuid(channelId, "channelId");
        }
        final JSONObject payload = frame.getJSONObject("payload");
        switch (type) {
            case "http_request_start" -> {
                requireExactKeys(payload, "method", "path", "headers");
                final String method = payload.getString("method");
                // The same rule as HttpHead.methodPattern.
                if (!method.matches("^[A-Z]{1,32}$")) {
                    throw new JSONException("LAN HTTP method is invalid");
                }
                final String path = payload.getString("path");
                if (!path.startsWith("/") || path.length() > 16384) {
                    throw new JSONException("LAN path is invalid");
                }
                validateHeaders(payload.getJSONArray("headers"));
            }
            case "http_request_body", "http_response_body" -> {
                requireExactKeys(payload, "sequence", "data");
                validateChunk(payload);
            }
            case "http_request_end", "http_response_end" -> {
                // End frames must carry an empty payload object.
                requireExactKeys(payload);
            }
            case "websocket_open" -> {
                requireExactKeys(payload, "path", "headers");
                final String path = payload.getString("path");
                if (!path.startsWith("/") || path.length() > 16384) {
                    throw new JSONException("LAN path is invalid");
                }
                validateHeaders(payload.getJSONArray("headers"));
            }
            case "websocket_message" -> {
                requireExactKeys(payload, "sequence", "data", "binary", "end");
                validateChunk(payload);
                // The results are discarded; these calls only make a missing or non-boolean value
                // throw.
                payload.getBoolean("binary");
                payload.getBoolean("end");
            }
            case "websocket_close" -> {
                requireExactKeys(payload, "code", "reason");
                final int code = payload.getInt("code");
                // The code must lie between 1000 and 4999 inclusive, and the reason may have at
                // most 123 characters.
                if (code < 1000 || code > 4999
                        || payload.getString("reason").length() > 123) {
                    throw new JSONException("LAN WebSocket close is invalid");
                }
            }
            case "http_response_start" -> {
                requireExactKeys(payload, "statusCode", "headers");
                final int statusCode = payload.getInt("statusCode");
                if (statusCode < 100 || statusCode > 599) {
                    throw new JSONException("LAN HTTP status is invalid");
                }
                validateHeaders(payload.getJSONArray("headers"));
            }
            case "websocket_opened", "device_revoke", "device_revoked" -> {
                requireExactKeys(payload);
            }
            case "channel_cancel" -> {
                requireExactKeys(payload, "reason");
                if (payload.getString("reason").length() > 256) {
                    throw new JSONException("LAN channel reason is too long");
                }
            }
            case "session_expiring" -> {
                requireExactKeys(payload, "expiresAt");
                // Only the length is checked, not the date format.
                if (payload.getString("expiresAt").length() > 64) {
                    throw new JSONException("LAN Session expiry is invalid");
                }
            }
            case "ping", "pong" -> {
                requireExactKeys(payload, "value");
                final String value = payload.getString("value");
                // Allows 1 to 128 characters; the UUID string that AcceptTask sends is 36.
                if (value.length() < 1 || value.length() > 128) {
                    throw new JSONException("LAN ping value is invalid");
                }
            }
            default -> throw new JSONException("LAN frame type is invalid");
        }
    }
}
