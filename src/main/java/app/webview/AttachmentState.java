/*
 * Mutable flag telling whether a selection-quote attachment is still live.
 */
package app.webview;

public final class AttachmentState {
    public volatile boolean active;
}
