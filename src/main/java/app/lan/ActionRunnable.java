/*
 * Wraps one deferred action in a Runnable, chosen by kind. Kinds 0 and 1 both re-run a connection
 * attempt on a LanConnector, passing value as the argument. Any other kind forwards a system UI
 * visibility change from a SystemChromeListener's plugin to the Flutter platform channel.
 */
package app.lan;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

import io.flutter.plugin.platform.SystemChromeListener;

import java.util.Arrays;

public final class ActionRunnable implements Runnable {
  public final int kind;
  public final Object target;
  public final int value;

  public ActionRunnable(Object target, int value, int kind) {
    this.kind = kind;
    this.target = target;
    this.value = value;
  }

  @Override public final void run() {
    switch (kind) {
      case 0:
        ((LanConnector) target).retryConnect(value);
        return;
      case 1:
        ((LanConnector) target).retryConnect(value);
        return;
      // Any kind other than 0 or 1 lands here, so target must be a SystemChromeListener or the
      // cast throws ClassCastException.
      default: {
        PlatformChannel platformChannel =
            (PlatformChannel) ((SystemChromeListener) target).plugin.platformChannel;
        // value holds system UI visibility flags; 4 is the fullscreen flag.
        if ((value & 4) == 0) {
          // With the 4 bit clear the channel gets a one-element list holding TRUE, otherwise
          // FALSE; e.g. value 6 has that bit set and sends FALSE.
          platformChannel.channel
              .invokeMethod("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.TRUE}), null);
        } else {
          platformChannel.channel
              .invokeMethod("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.FALSE}), null);
        }
        return;
      }
    }
  }
}
