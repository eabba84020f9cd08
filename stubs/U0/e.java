// Stand-in for Play services Tasks' OnFailureListener (not served here; R8 name).
package U0;

public interface e {
    void b(Exception exception);
}
