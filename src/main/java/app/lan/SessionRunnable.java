/*
 * Requests a connection on a LanConnector. Kind 0 first checks, under manager.lock, that the
 * connector is open and has no active client; any other kind requests the connection without
 * checking.
 */
package app.lan;

public final class SessionRunnable implements Runnable {
  public final int kind;
  public final LanConnector manager;

  public SessionRunnable(LanConnector manager, int kind) {
    this.kind = kind;
    this.manager = manager;
  }

  @Override public final void run() {
    switch (kind) {
      case 0: {
        LanConnector manager = this.manager;
        synchronized (manager.lock) {
          if (manager.closed || manager.activeClient != null) return;
        }
        manager.requestConnect();
        return;
      }
      default:
        this.manager.requestConnect();
        return;
    }
  }
}
