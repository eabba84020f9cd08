// Stand-in for the Flutter embedding's PlatformViewsChannel2 handler (not served here; R8 name).
package io.flutter.plugin.platform;

import app.input.TouchEvent;

public abstract class n_2 {
    /** The PlatformViewsController2 (o_2). */
    public Object d;

    /** clearFocus */
    public abstract void i(int viewId);

    /** onTouch */
    public abstract void g(TouchEvent touch);

    /** setDirection */
    public abstract void e(int viewId, int direction);

    /** dispose */
    public abstract void l(int viewId);
}
