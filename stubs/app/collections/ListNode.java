// Stand-in for androidx.arch.core's SafeIterableMap.Entry: core-common is served, but Entry is package-private there.
package app.collections;

import java.util.Map;

/**
 * Uses identity equality here; SafeIterableMap.Entry's equals compares key and value.
 */
public final class ListNode implements Map.Entry {
    public final Object key;
    public final Object value;
    public ListNode next;
    public ListNode prev;

    public ListNode(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Object setValue(Object value) {
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
