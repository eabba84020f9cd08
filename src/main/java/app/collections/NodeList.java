/*
 * Keeps a doubly linked chain of keyed nodes with head, tail and a size count, and hands out
 * ChainIterators that it tracks so removals can be reported to them. removeNode looks a node up by
 * key, notifies every tracked listener, then unlinks it; equals, hashCode and toString all walk
 * the chain through iterator().
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class NodeList implements Iterable {
    /**
     * Listeners are weak keys, so an iterator nobody holds any more can be dropped without being
     * removed by hand; the stored values are unused.
     */
    public final WeakHashMap iterators;
    public int size;
    public ListNode head;
    public ListNode tail;

    public NodeList() {
        this.iterators = new WeakHashMap();
        this.size = 0;
    }

    public ListNode findNode(Object key) {
        ListNode cursor;
        for (cursor = head; cursor != null; cursor = cursor.next) {
            // The scan calls equals on each node's key, so the first matching node from the head
            // is returned, or null after passing the tail.
            if (cursor.key.equals(key))
                break;
        }
        return cursor;
    }

    public Object removeNode(Object key) {
        var node = findNode(key);
        if (node == null) return null;
        size--;
        // Listeners run before unlinking so they still see the node's prev and next links when
        // moving off it.
        if (!iterators.isEmpty()) {
            for (NodeListener listener : (Set<NodeListener>) iterators.keySet()) {
                listener.onNodeRemoved(node);
            }
        }
        ListNode previous = node.prev;
        if (previous != null) {
            previous.next = node.next;
        } else {
            head = node.next;
        }
        ListNode next = node.next;
        if (next != null) {
            next.prev = previous;
        } else {
            tail = previous;
        }
        node.next = null;
        node.prev = null;
        return node.value;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof NodeList)) {
            return false;
        }
        NodeList other = (NodeList) o;
        if (this.size != other.size) return false;
        Iterator<?> thisIt = this.iterator();
        Iterator<?> otherIt = other.iterator();
        while (thisIt.hasNext() && otherIt.hasNext()) {
            Object thisElem = thisIt.next();
            Object otherElem = otherIt.next();
            if (thisElem == null ? otherElem != null : !thisElem.equals(otherElem)) {
                return false;
            }
        }
        return !thisIt.hasNext() && !otherIt.hasNext();
    }

    @Override
    public final int hashCode() {
        // Summing entry hashes makes the result independent of node order.
        int hash = 0;
        for (var it = this.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            hash += entry.hashCode();
        }
        return hash;
    }

    @Override
    public final Iterator iterator() {
        // Each call registers a new iterator running from head to tail in the weak listener map.
        ChainIterator iterator = new ChainIterator(head, tail, 0);
        iterators.put(iterator, false);
        return iterator;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        Iterator<?> it = this.iterator();
        while (it.hasNext()) {
            sb.append(((Map.Entry)it.next()).toString());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
