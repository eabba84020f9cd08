package app.channel2;

import com.google.common.base.Preconditions;

// View of a range of another list: indices are shifted by offset.
public final class OffsetList extends g6 {
    public final transient int offset;
    public final transient int size;
    public final g6 source;

    public OffsetList(g6 source, int offset, int size) {
        this.source = source;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public int b() {
        // The end bound is the source start plus offset plus size. For example, 2 + 3 + 4 gives 9.
        return this.source.c() + this.offset + this.size;
    }

    @Override
    public int c() {
        return this.source.c() + this.offset;
    }

    @Override
    public Object[] d() {
        return this.source.d();
    }

    @Override
    public g6 subList(int fromIndex, int toIndex) {
        // checkPositionIndexes sees the indices against this view's size before they are shifted by offset.
        Preconditions.checkPositionIndexes(fromIndex, toIndex, this.size);
        int start = this.offset;
        return this.source.subList(fromIndex + start, toIndex + start);
    }

    @Override
    public Object get(int index) {
        Preconditions.checkElementIndex(index, this.size);
        // With offset 3, get(0) reads source index 3.
        return this.source.get(index + this.offset);
    }

    @Override
    public int size() {
        return this.size;
    }
}
