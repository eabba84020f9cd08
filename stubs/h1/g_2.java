// Stand-in for ML Kit's MlKitContext (not served here; R8 name). No ML Kit context is ever initialised here.
package h1;

public abstract class g_2 {
    private static g_2 instance;

    /** getInstance */
    public static g_2 b() {
        if (instance == null) {
            throw new IllegalStateException("MlKitContext has not been initialized");
        }
        return instance;
    }

    /** get(componentClass) */
    public abstract Object a(Class<?> componentClass);
}
