// Stand-in for Play services' CancellationTokenSource (not served here).
package app.tasks;

public final class CancelSource {
    public final Token token = new Token();

    /** The token's task completes when the token is cancelled. */
    public static final class Token {
        public final PendingTask task = new PendingTask();
    }
}
