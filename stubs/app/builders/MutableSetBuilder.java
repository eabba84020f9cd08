// Stand-in for kotlin-stdlib's SetBuilder: the real class keeps its backing map private, which Java callers
// cannot reach, so this stand-in stays.
package app.builders;

public final class MutableSetBuilder {
    public static final MutableSetBuilder EMPTY = new MutableSetBuilder();
    public final Backing backing = new Backing();

    /** The backing map builder: its size, and a flag that makes it read-only. */
    public static final class Backing {
        public int size;
        public boolean frozen;

        public void freeze() {
            frozen = true;
        }
    }
}
