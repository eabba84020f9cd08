// Stand-in for the Flutter embedding's PlatformViewsChannel2.PlatformViewTouch (not served here).
package app.input;

public final class TouchEvent {
    public final int viewId;
    public final Number downTime;
    public final Number eventTime;
    public final int action;
    public final int pointerCount;
    public final Object rawPointerPropertiesList;
    public final Object rawPointerCoords;
    public final int metaState;
    public final int buttonState;
    public final float xPrecision;
    public final float yPrecision;
    /**
     * Boxed here, so null can pass; in Flutter's PlatformViewTouch deviceId, edgeFlags, source and
     * flags are int.
     */
    public final Integer deviceId;
    public final Integer edgeFlags;
    public final Integer source;
    public final Integer flags;
    public final long motionEventId;

    public TouchEvent(int viewId, Number downTime, Number eventTime, int action, int pointerCount,
            Object rawPointerPropertiesList, Object rawPointerCoords, int metaState, int buttonState, float xPrecision,
            float yPrecision, Integer deviceId, Integer edgeFlags, Integer source, Integer flags, long motionEventId) {
        this.viewId = viewId;
        this.downTime = downTime;
        this.eventTime = eventTime;
        this.action = action;
        this.pointerCount = pointerCount;
        this.rawPointerPropertiesList = rawPointerPropertiesList;
        this.rawPointerCoords = rawPointerCoords;
        this.metaState = metaState;
        this.buttonState = buttonState;
        this.xPrecision = xPrecision;
        this.yPrecision = yPrecision;
        this.deviceId = deviceId;
        this.edgeFlags = edgeFlags;
        this.source = source;
        this.flags = flags;
        this.motionEventId = motionEventId;
    }
}
