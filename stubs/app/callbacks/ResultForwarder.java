// Stand-in for a merged Flutter embedding callback (not served here): kind 15 answers a platform-view resize.
package app.callbacks;

import io.flutter.plugin.common.MethodChannel;

public final class ResultForwarder {
    public final int kind;
    public final MethodChannel.Result result;

    public ResultForwarder(int kind, MethodChannel.Result result) {
        this.kind = kind;
        this.result = result;
    }
}
