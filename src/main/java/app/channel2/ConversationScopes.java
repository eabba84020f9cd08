/*
 * Checks a conversation scope id with SessionNotifier.isValidText and returns it unchanged, or
 * throws IllegalArgumentException when the check fails.
 */
package app.channel2;

import app.notification.SessionNotifier;

/** Conversation scope ids follow the same text rule as the other notification ids. */
public final class ConversationScopes {
    private ConversationScopes() {}

    public static String requireScope(String scopeId) {
        if (!SessionNotifier.isValidText(scopeId)) {
            throw new IllegalArgumentException("Invalid conversation scope");
        }
        return scopeId;
    }
}
