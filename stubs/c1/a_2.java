// Stand-in for firebase-components' Provider (not served here; R8 name).
package c1;

public interface a_2 {
    Object get();
}
