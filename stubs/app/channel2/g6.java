// Stand-in for Guava's ImmutableList as ML Kit shades it (R8 name): Guava is served, but the array accessors it
// overrides here are package-private there. A list over a range of an array.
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
