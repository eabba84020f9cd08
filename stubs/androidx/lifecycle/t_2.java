// Stand-in for androidx.lifecycle's ProcessLifecycleOwner (not served here; R8 name).
package androidx.lifecycle;

public final class t_2 {
    /** startedCounter */
    public int a;
    /** resumedCounter */
    public int b;
    /** pauseSent */
    public boolean c = true;
    /** stopSent */
    public boolean d = true;
    public final m_2 f;

    public t_2(m_2 registry) {
        this.f = registry;
    }
}
