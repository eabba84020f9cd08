/*
 * Mutable holder that is filled in place with a status code and a message.
 */
package app.status;

/** The most specific failure LanConnector.tryEndpoints has recorded so far. */
public final class ResultStatus {
    public int status;
    public String message;
}
