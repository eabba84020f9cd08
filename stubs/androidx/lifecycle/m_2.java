// Stand-in for androidx.lifecycle's LifecycleRegistry (not served here; R8 name).
package androidx.lifecycle;

public abstract class m_2 {
    /** handleLifecycleEvent */
    public abstract void e(Lifecycle.Event event);
}
