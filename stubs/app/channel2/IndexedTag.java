// Stand-in for firebase-encoders-proto's AtProtobuf tag value as ML Kit shades it (not served).
package app.channel2;

public final class IndexedTag {
    public final int tag;

    public IndexedTag(int tag) {
        this.tag = tag;
    }
}
