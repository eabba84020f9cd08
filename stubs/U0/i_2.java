// Stand-in for Play services' TaskExecutors (not served here; R8 name): a = MAIN_THREAD.
package U0;

public final class i_2 {
    public static final m_2 a = new m_2();

    private i_2() {
    }
}
