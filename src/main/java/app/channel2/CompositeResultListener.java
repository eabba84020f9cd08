/*
 * Fans one result out to a list of listeners, which starts with a ContextResultListener built from
 * the application context and logging options.
 */
package app.channel2;

import android.content.Context;

import app.relay.RelaySlot;

import java.util.ArrayList;

public final class CompositeResultListener implements ResultListener {
    public final ArrayList listeners = new ArrayList();

    public CompositeResultListener(Context applicationContext, CodeScannerLoggingOptions loggingOptions) {
        this.listeners.add(new ContextResultListener(applicationContext, loggingOptions));
    }

    @Override
    public final void onResult(RelaySlot relaySlot) {
        // Size is read once before the loop, so listeners appended during dispatch are not called
        // for this result; each element is cast to ResultListener when called.
        ArrayList arrayList = this.listeners;
        int size = arrayList.size();
        int i = 0;
        while (i < size) {
            Object obj = arrayList.get(i);
            i++;
            ((ResultListener) obj).onResult(relaySlot);
        }
    }
}
