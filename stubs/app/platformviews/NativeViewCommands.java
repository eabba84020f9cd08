// Stand-in for the Flutter embedding's PlatformViewsChannel.PlatformViewsHandler (not served here).
package app.platformviews;

import app.callbacks.ResultForwarder;
import app.input.TouchEvent;

public interface NativeViewCommands {
    void createHybridView(ViewCreationRequest request);

    long createView(ViewCreationRequest request);

    void offsetView(Integer viewId, Double top, Double left);

    void resizeView(ViewResizeRequest request, ResultForwarder onComplete);

    void clearViewFocus(int viewId);

    void synchronizeToNativeViewHierarchy(boolean yes);

    void dispatchTouch(TouchEvent touch);

    void setViewDirection(int viewId, int direction);

    void disposeView(int viewId);
}
