// Stand-in for an ML Kit logging event (not served here); only passed to the result listeners.
package app.relay;

public final class RelaySlot {
}
