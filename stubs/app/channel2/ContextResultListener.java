// Stand-in for ML Kit's Firelog result logger (not served here): datatransport, which it logs through, is absent.
package app.channel2;

import android.content.Context;

import app.relay.RelaySlot;

public final class ContextResultListener implements ResultListener {
    public final Context context;
    public final CodeScannerLoggingOptions options;

    public ContextResultListener(Context context, CodeScannerLoggingOptions options) {
        this.context = context;
        this.options = options;
    }

    @Override
    public void onResult(RelaySlot result) {
        // Always throws in this stub, where ML Kit's logger sends the result through Firelog.
        throw new UnsupportedOperationException("Firelog transport is not available");
    }
}
