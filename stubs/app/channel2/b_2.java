// Stand-in for firebase-encoders-proto's AtProtobuf tag value as ML Kit shades it (not served).
package app.channel2;

public final class b_2 {
    public final int tag;

    public b_2(int tag) {
        this.tag = tag;
    }
}
