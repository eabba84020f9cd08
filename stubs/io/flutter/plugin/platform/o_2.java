// Stand-in for the Flutter embedding's PlatformViewsController2 (not served here; R8 name).
package io.flutter.plugin.platform;

import android.util.SparseArray;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.HashMap;

public class o_2 {
    /** The view-factory registry. */
    public final Registry c = new Registry();
    /** Platform views by id. */
    public final SparseArray<PlatformView> k = new SparseArray<>();
    public FlutterJNI g;

    public static final class Registry {
        /** View factories by view type. */
        public final HashMap d = new HashMap();
    }
}
