// Stand-in for the Flutter embedding's PlatformViewCreationRequest (not served here).
package app.platformviews;

import java.nio.ByteBuffer;

public final class ViewCreationRequest {
    public final int viewId;
    public final String viewType;
    public final double logicalTop;
    public final double logicalLeft;
    public final double logicalWidth;
    public final double logicalHeight;
    public final int direction;
    /** 1 texture layer, 2 texture with hybrid fallback, 3 hybrid only. */
    public final int displayMode;
    public final ByteBuffer params;

    public ViewCreationRequest(int viewId, String viewType, double logicalTop, double logicalLeft, double logicalWidth,
            double logicalHeight, int direction, int displayMode, ByteBuffer params) {
        this.viewId = viewId;
        this.viewType = viewType;
        this.logicalTop = logicalTop;
        this.logicalLeft = logicalLeft;
        this.logicalWidth = logicalWidth;
        this.logicalHeight = logicalHeight;
        this.direction = direction;
        this.displayMode = displayMode;
        this.params = params;
    }
}
