// Stand-in for firebase-encoders-proto's AtProtobuf tag value (not served here).
package app.channel2;

public final class IndexedTag {
    public final int tag;

    public IndexedTag(int tag) {
        this.tag = tag;
    }
}
