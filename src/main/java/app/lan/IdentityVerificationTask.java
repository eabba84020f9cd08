/*
 * Carries out the pairing step shared by LanConnector's connection flow. Status updates go to the
 * connector's sink, with step 2 while verifying. The callback is told the outcome before any
 * follow-up connection starts.
 */
package app.lan;

import app.callbacks.TaskCallback;
import plugin.bridge.ChannelHandler;

/**
 * Closes the current session, pairs by the QR text and display name, then connects at successStep or
 * reports the failure.
 */
public final class IdentityVerificationTask implements Runnable {
  public final LanConnector manager;
  public final String qrText;
  public final String displayName;
  public final TaskCallback result;
  public final int successStep;

  public IdentityVerificationTask(
      LanConnector manager,
      String qrText,
      String displayName,
      TaskCallback result,
      int successStep) {
    this.manager = manager;
    this.qrText = qrText;
    this.displayName = displayName;
    this.result = result;
    this.successStep = successStep;
  }

  @Override public final void run() {
    LanConnector manager = this.manager;
    manager.closeSession();
    ChannelHandler statusSink = manager.sink;
    statusSink.setConnectionStatus("正在验证 A 与本机设备身份", 2);
    LanEndpointInfo saved = null;
    Exception verificationError;
    try {
      manager.pairingHandler.pairFromQrCode(qrText, displayName, manager.fallbackBaseUrl);
      verificationError = null;
    } catch (Exception error) {
      verificationError = error;
    }
    // reportFailure runs on both paths, with null after a successful pairing, so the callback is
    // answered before connect or a reconnect begins.
    LanConnector.reportFailure(result, verificationError);
    if (verificationError == null) {
      manager.connect(successStep);
    } else {
      try {
        // A failure while loading is swallowed and treated the same as having no saved endpoint.
        saved = manager.configStore.loadEndpoint();
      } catch (RuntimeException ignored) {
      }
      // Status 7 is used when nothing is saved. Status 9 is used when an earlier endpoint exists,
      // and a reconnect to it is then requested below.
      int status = saved == null ? 7 : 9;
      String message = verificationError.getMessage();
      // An exception with a null or empty message shows its simple class name instead, e.g. an
      // IOException without a message shows "IOException".
      statusSink.setConnectionStatus(
          message == null || message.isEmpty() ? verificationError.getClass().getSimpleName() : message,
          status);
      if (saved != null) manager.requestConnect();
    }
  }
}
