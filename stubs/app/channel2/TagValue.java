// Stand-in for firebase-encoders-proto's AtProtobuf tag value as ML Kit shades it (not served).
package app.channel2;

public final class TagValue {
    public final int tag;

    public TagValue(int tag) {
        this.tag = tag;
    }
}
