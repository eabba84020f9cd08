// Stand-in for Play services Tasks' listener queue (not served here; R8 name): d adds a listener.
package U0;

import java.util.ArrayDeque;

public final class k_2 {
    final ArrayDeque<j_2> queue = new ArrayDeque<>();

    public synchronized void d(j_2 entry) {
        queue.add(entry);
    }
}
