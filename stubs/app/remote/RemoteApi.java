// Stand-in for a Play services API client (not served here); only passed to a constructor.
package app.remote;

public final class RemoteApi {
}
