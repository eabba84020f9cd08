// Stand-in for Play services Tasks' OnCanceledListener (not served here; R8 name).
package U0;

public interface c_2 {
    void a();
}
