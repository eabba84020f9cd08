/*
 * Callback contract for receiving a RelaySlot; CompositeResultListener implements it by forwarding
 * to others.
 */
package app.channel2;

import app.relay.RelaySlot;

public interface ResultListener {
    void onResult(RelaySlot result);
}
