// Stand-in for the Flutter embedding's PlatformViewResizeRequest (not served here).
package app.platformviews;

public final class ViewResizeRequest {
    public final Integer viewId;
    public final Double newLogicalWidth;
    public final Double newLogicalHeight;

    public ViewResizeRequest(Integer viewId, Double newLogicalWidth, Double newLogicalHeight) {
        this.viewId = viewId;
        this.newLogicalWidth = newLogicalWidth;
        this.newLogicalHeight = newLogicalHeight;
    }
}
