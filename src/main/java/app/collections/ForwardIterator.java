/*
 * Iterates a NodeList from its head through next links, reading list.head lazily on the first call
 * so it starts at whatever the head is then; atHead marks that no node has been returned yet.
 */
package app.collections;

import java.util.Iterator;

public final class ForwardIterator extends NodeListener implements Iterator {
    public final NodeList list;
    public ListNode current;
    public boolean atHead;

    public ForwardIterator(NodeList list) {
        this.list = list;
        this.atHead = true;
    }

    @Override
    public final void onNodeRemoved(ListNode removed) {
        // Stepping back to the predecessor lets the next call follow its relinked next pointer;
        // removing the head makes current null, which restarts iteration from the new head.
        if (removed == current) {
            current = current.prev;
            atHead = current == null;
        }
    }

    @Override
    public final boolean hasNext() {
        if (atHead) {
            return list.head != null;
        } else {
            var current = this.current;
            return current != null && current.next != null;
        }
    }

    @Override
    public final Object next() {
        if (atHead) {
            atHead = false;
            current = list.head;
        } else {
            var node = current;
            current = node != null ? node.next : null;
        }
        return current;
    }
}
