/*
 * Immutable value carrying one session notice. kind uses the same 1-based numbering as NoticeKinds
 * and NoticeTexts, and the ids identify the project, the session and the event.
 */
package notice;

/** A session notice from the page, as SessionNoticeParser.parseNotice accepts it. */
public final class SessionNotice {
    public final int kind;
    public final String title;
    public final String projectId;
    public final String sessionId;
    /** Lowercased event UUID, or null when the notice carries none. */
    public final String eventId;

    public SessionNotice(int kind, String title, String projectId, String sessionId, String eventId) {
        this.kind = kind;
        this.title = title;
        this.projectId = projectId;
        this.sessionId = sessionId;
        this.eventId = eventId;
    }
}
