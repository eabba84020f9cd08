// Stand-in for shaded Guava's ImmutableList (not served here; R8 name): a list over a range of an array.
package app.channel2;

import java.util.AbstractList;

public abstract class g6 extends AbstractList<Object> {
    /** internalArrayEnd */
    public abstract int b();

    /** internalArrayStart */
    public abstract int c();

    /** internalArray */
    public abstract Object[] d();

    @Override
    public abstract g6 subList(int fromIndex, int toIndex);
}
