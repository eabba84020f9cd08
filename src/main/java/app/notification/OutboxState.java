package app.notification;

import java.net.URI;
import java.util.HashMap;

public final class OutboxState {
    public final int pending;
    public final long autoSendUntil;

    /**
     * Arguments come as (autoSendUntil, pending), the reverse of the field order.
     */
    public OutboxState(long autoSendUntil, int pending) {
        this.pending = pending;
        this.autoSendUntil = autoSendUntil;
    }

    public static OutboxState parse(String value) {
        URI uri;
        try {
            uri = new URI(value);
        } catch (java.net.URISyntaxException exception) {
            throw new IllegalArgumentException("Invalid outbox state URI", exception);
        }
        if (!"rensania".equalsIgnoreCase(uri.getScheme())
                || !"outbox".equalsIgnoreCase(uri.getHost())
                || !"/state".equals(uri.getRawPath()) || uri.getRawUserInfo() != null
                || uri.getPort() != -1 || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Invalid outbox state target");
        }
        String rawQuery = uri.getRawQuery();
        if (rawQuery == null || rawQuery.isEmpty()) {
            throw new IllegalArgumentException("Missing outbox state parameters");
        }
        HashMap<String, String> parameters = new HashMap<String, String>();
        // Limit -1 keeps empty pieces, so a trailing or doubled '&' yields an empty pair that
        // fails the '=' check below.
        for (String pair : rawQuery.split("&", -1)) {
            int separator = pair.indexOf('=');
            // 0 rejects an empty key and -1 a pair without '='; an empty value passes here but
            // fails number parsing later.
            if (separator <= 0) throw new IllegalArgumentException("Invalid outbox state parameter");
            String key;
            String raw;
            try {
                key = java.net.URLDecoder.decode(pair.substring(0, separator), "UTF-8");
            } catch (java.io.UnsupportedEncodingException exception) {
                // Java always supports UTF-8, so this cannot occur.
                throw new AssertionError(exception);
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("Invalid outbox state encoding", exception);
            }
            try {
                raw = java.net.URLDecoder.decode(pair.substring(separator + 1), "UTF-8");
            } catch (java.io.UnsupportedEncodingException exception) {
                throw new AssertionError(exception);
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("Invalid outbox state encoding", exception);
            }
            // Duplicates are detected after decoding, so "pending" and "pend%69ng" collide.
            if (parameters.put(key, raw) != null) {
                throw new IllegalArgumentException("Duplicate outbox state parameter");
            }
        }
        // The only accepted key sets are {pending} and {pending, autoSendUntil}.
        if (!parameters.containsKey("pending") || parameters.size() < 1 || parameters.size() > 2
                || parameters.size() == 2 && !parameters.containsKey("autoSendUntil")) {
            throw new IllegalArgumentException("Invalid outbox state parameters");
        }
        int pending;
        long autoSendUntil;
        try {
            pending = Integer.parseInt(parameters.get("pending"));
            String autoSendUntilText = parameters.get("autoSendUntil");
            // An absent deadline reads as 0.
            autoSendUntil = autoSendUntilText == null ? 0L : Long.parseLong(autoSendUntilText);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid outbox state number", exception);
        }
        // Either nothing is pending and there is no deadline, or something is pending and the
        // deadline is positive: pending=3&autoSendUntil=5000 passes, pending=3 alone gets 0 and
        // fails, and pending=0&autoSendUntil=5 fails.
        if (pending < 0 || (pending == 0 && autoSendUntil != 0L)
                || (pending > 0 && autoSendUntil <= 0L)) {
            throw new IllegalArgumentException("Invalid outbox state values");
        }
        return new OutboxState(autoSendUntil, pending);
    }

}
