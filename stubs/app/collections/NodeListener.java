// Stand-in for androidx.arch.core's SafeIterableMap.SupportRemove: core-common is served, but its method is package-private.
package app.collections;

public abstract class NodeListener {
    public abstract void onNodeRemoved(ListNode removed);
}
