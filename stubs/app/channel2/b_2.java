// Stand-in for firebase-encoders-proto's AtProtobuf tag value (not served here).
package app.channel2;

public final class b_2 {
    public final int tag;

    public b_2(int tag) {
        this.tag = tag;
    }
}
