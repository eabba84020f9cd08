// Stand-in for the Flutter embedding (not served here): the engine's native interface; no engine library is loaded here.
package io.flutter.embedding.engine;

public class FlutterJNI {
    public native boolean IsSurfaceControlEnabled();

    public native void prefetchDefaultFontManager();
}
