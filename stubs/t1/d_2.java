// Stand-in for the Flutter embedding's FlutterLoader (not served here; R8 name).
package t1;

import io.flutter.embedding.engine.FlutterJNI;

public final class d_2 {
    public final FlutterJNI e;

    public d_2(FlutterJNI flutterJNI) {
        this.e = flutterJNI;
    }
}
