package app.lan;

import app.channel.ChannelHandler;
import app.host.HostMessenger;

/**
 * Closes the current session, verifies the account and device id, then connects at successStep or
 * reports the failure.
 */
public final class IdentityVerificationTask implements Runnable {
  public final LanConnectionManager manager;
  public final String expectedAccount;
  public final String expectedDeviceId;
  public final ChannelHandler result;
  public final int successStep;

  public IdentityVerificationTask(
      LanConnectionManager manager,
      String expectedAccount,
      String expectedDeviceId,
      ChannelHandler result,
      int successStep) {
    this.manager = manager;
    this.expectedAccount = expectedAccount;
    this.expectedDeviceId = expectedDeviceId;
    this.result = result;
    this.successStep = successStep;
  }

  @Override public final void run() {
    String expectedAccount = this.expectedAccount;
    String expectedDeviceId = this.expectedDeviceId;
    LanConnectionManager manager = this.manager;
    // Closed first, so no session stays open while identity is checked.
    manager.closeSession();
    HostMessenger statusSink = manager.statusSink;
    statusSink.setConnectionStatus("正在验证 A 与本机设备身份", 2);
    LanConnectionInfo saved = null;
    Exception verificationError;
    try {
      manager.connectionTracker.verify(expectedAccount, expectedDeviceId, manager.serviceName);
      verificationError = null;
    } catch (Exception error) {
      verificationError = error;
    }
    // The outcome reaches result either way; a null error means success.
    LanConnectionManager.reportError(result, verificationError);
    if (verificationError == null) {
      manager.connect(successStep);
    } else {
      try {
        // A failed load counts as no saved endpoint.
        saved = manager.configStore.loadEndpoint();
      } catch (RuntimeException ignored) {
      }
      // Status 7 means no saved endpoint. Status 9 means one exists and a reconnect follows.
      int status = saved == null ? 7 : 9;
      String message = verificationError.getMessage();
      // A null or empty message falls back to the exception's simple class name, such as
      // "IOException".
      statusSink.setConnectionStatus(
          message == null || message.isEmpty() ? verificationError.getClass().getSimpleName() : message,
          status);
      if (saved != null) manager.requestConnect();
    }
  }
}
