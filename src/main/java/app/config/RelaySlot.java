/*
 * Holds two untyped references fixed at construction; this class neither reads nor checks them.
 */
package app.config;

/** Links a relay to the connector that owns it; sessionRef[0] is set once the relay exists. */
public final class RelaySlot {
    public final Object controller;
    public final Object sessionRef;

    public RelaySlot(Object controller, Object sessionRef) {
        this.controller = controller;
        this.sessionRef = sessionRef;
    }
}
