package app.notification;

import session.ViewedSessionNotice;

import notice.SessionNotice;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import kinds.NoticeKinds;

public abstract class SessionNoticeParser {
    /**
     * Matches the 8-4-4-4-12 hex layout with version digit 1 to 8 and variant digit 8, 9, a or b,
     * in either case.
     */
    public static final Pattern UUID_PATTERN = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89aAbB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$"
    );

    public static SessionNotice parseNotice(String value) {
        URI uri = validateTarget(value, "session-notice");
        HashMap<String, String> parameters = parseParams(uri.getRawQuery());
        boolean hasEventId = parameters.containsKey("eventId");
        // Comparing the map size with the expected count rules out any extra key: the four
        // required keys, plus eventId when present.
        if (parameters.size() != (hasEventId ? 5 : 4) || !parameters.containsKey("kind")
                || !parameters.containsKey("title") || !parameters.containsKey("projectId")
                || !parameters.containsKey("sessionId")) {
            throw new IllegalArgumentException("Invalid session notice parameters");
        }

        String rawKind = parameters.get("kind");
        int kind = 0;
        // Kinds are numbered 1..5; each maps to its wire name.
        for (int candidate : NoticeKinds.all(5)) {
            String kindName;
            if (candidate == 1) {
                kindName = "completed";
            } else if (candidate == 2) {
                kindName = "failed";
            } else if (candidate == 3) {
                kindName = "external_content";
            } else if (candidate == 4) {
                kindName = "waiting_for_approval";
            } else if (candidate == 5) {
                kindName = "waiting_for_input";
            } else {
                throw null;
            }
            // Matching is exact and case-sensitive; kind stays 0 when no wire name equals rawKind,
            // and that is rejected below.
            if (kindName.equals(rawKind)) {
                kind = candidate;
                break;
            }
        }
        if (kind == 0) {
            throw new IllegalArgumentException("Unsupported session notice kind");
        }

        // Values are kept trimmed; titles allow 120 characters and ids 200.
        String title = requireText(120, parameters.get("title"), "title");
        String projectId = requireText(200, parameters.get("projectId"), "projectId");
        String sessionId = requireText(200, parameters.get("sessionId"), "sessionId");
        String eventId = hasEventId ? requireEventId(parameters.get("eventId")) : null;
        return new SessionNotice(kind, title, projectId, sessionId, eventId);
    }

    public static HashMap<String, String> parseParams(String value) {
        // A null query comes from a URI without '?', an empty one from a bare '?'.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Missing session notice parameters");
        }
        HashMap<String, String> parameters = new HashMap<String, String>();
        // Limit -1 keeps empty trailing pieces, so a dangling '&' fails the separator check
        // instead of vanishing.
        for (String pair : value.split("&", -1)) {
            int separator = pair.indexOf('=');
            // Rejects pairs with no '=' (-1) or an empty key (0).
            if (separator <= 0) throw new IllegalArgumentException("Invalid session notice parameter");
            String key;
            String raw;
            try {
                // URLDecoder also turns '+' into a space; a malformed percent escape raises
                // IllegalArgumentException.
                key = java.net.URLDecoder.decode(pair.substring(0, separator), "UTF-8");
            } catch (java.io.UnsupportedEncodingException exception) {
                throw new AssertionError(exception);
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("Invalid session notice encoding", exception);
            }
            try {
                raw = java.net.URLDecoder.decode(pair.substring(separator + 1), "UTF-8");
            } catch (java.io.UnsupportedEncodingException exception) {
                throw new AssertionError(exception);
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("Invalid session notice encoding", exception);
            }
            // Keys are compared after decoding, so an encoded repeat of a key also counts as a
            // duplicate.
            if (parameters.put(key, raw) != null) {
                throw new IllegalArgumentException("Duplicate session notice parameter");
            }
        }
        return parameters;
    }

    public static URI validateTarget(String value, String host) {
        URI uri;
        try {
            uri = new URI(value);
        } catch (java.net.URISyntaxException exception) {
            throw new IllegalArgumentException("Invalid session notice URI", exception);
        }
        String path = uri.getRawPath();
        if (!"rensania".equalsIgnoreCase(uri.getScheme())
                || !host.equalsIgnoreCase(uri.getHost())
                || (path != null && !path.isEmpty() && !"/".equals(path))
                || uri.getRawUserInfo() != null || uri.getPort() != -1
                || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Invalid session notice target");
        }
        return uri;
    }

    public static ViewedSessionNotice parseViewed(String value) {
        URI uri = validateTarget(value, "session-notice-viewed");
        HashMap<String, String> parameters = parseParams(uri.getRawQuery());
        boolean hasEventId = parameters.containsKey("eventId");
        // Only sessionId is allowed, optionally with eventId.
        if (parameters.size() != (hasEventId ? 2 : 1) || !parameters.containsKey("sessionId")) {
            throw new IllegalArgumentException("Invalid viewed session notice parameters");
        }
        return new ViewedSessionNotice(
                requireText(200, parameters.get("sessionId"), "sessionId"),
                hasEventId ? requireEventId(parameters.get("eventId")) : null,
                false
        );
    }

    public static String requireText(int max, String value, String name) {
        // Null is treated as empty, and the length limit applies to the trimmed text: "  ab  "
        // returns "ab".
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty() || trimmed.length() > max) {
            throw new IllegalArgumentException("Invalid session notice " + name);
        }
        return trimmed;
    }

    public static String requireEventId(String value) {
        // The 36-character limit equals the length of the UUID layout, so longer values fail
        // before the pattern runs.
        String eventId = requireText(36, value, "eventId");
        if (!UUID_PATTERN.matcher(eventId).matches()) {
            throw new IllegalArgumentException("Invalid session notice eventId");
        }
        // Lowercasing makes ids that differ only in hex case compare equal later.
        return eventId.toLowerCase(Locale.ROOT);
    }

}
