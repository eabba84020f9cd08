// Stand-in for the Flutter embedding's FlutterLoader init task (not served here; R8 name).
package b0;

public final class p_2 {
    /** The FlutterLoader (t1.d_2). */
    public final Object c;

    public p_2(Object flutterLoader) {
        this.c = flutterLoader;
    }
}
