/*
 * Walks list nodes from a cursor up to and including the bound node kept in next, following next
 * links when direction is 0 and prev links otherwise; as a NodeListener it moves both cursor and
 * bound off any removed node.
 */
package app.collections;

import java.util.Iterator;

public final class ChainIterator extends NodeListener implements Iterator {
    public final int direction;
    public ListNode next;
    public ListNode cursor;

    public ChainIterator(ListNode cursor, ListNode next, int direction) {
        this.direction = direction;
        this.next = next;
        this.cursor = cursor;
    }

    @Override
    public final void onNodeRemoved(ListNode removed) {
        if (next == removed && removed == cursor) {
            cursor = null;
            next = null;
        }
        // A removed bound moves one node back toward the cursor, so in A,B,C with cursor B and
        // bound C, removing C leaves B as the last node returned.
        if (next == removed) {
            next = switch (direction) {
                case 0 -> next.prev;
                default -> next.next;
            };
        }
        if (cursor == removed) {
            cursor = cursor != next && next != null ? step(cursor) : null;
        }
    }

    public final ListNode step(ListNode node) {
        return switch (direction) {
            case 0 -> node.next;
            default -> node.prev;
        };
    }

    @Override
    public final boolean hasNext() {
        return cursor != null;
    }

    @Override
    public final Object next() {
        var current = cursor;
        cursor = current != next && next != null ? step(current) : null;
        return current;
    }
}
