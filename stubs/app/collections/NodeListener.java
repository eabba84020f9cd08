// Stand-in for androidx.arch.core's SafeIterableMap.SupportRemove (not served here).
package app.collections;

public abstract class NodeListener {
    public abstract void onNodeRemoved(ListNode removed);
}
