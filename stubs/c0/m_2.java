// Stand-in for a WorkManager block (not served here; R8 name).
package c0;

public interface m_2 {
    Object b();
}
