package webview;

/** Outcome of a microphone request, sent to the page as the lower-case name. */
public enum MicrophonePermission {
    GRANTED,
    DENIED,
    BLOCKED,
    ERROR
}
