// Stand-in for firebase-components' ComponentRegistrar (not served here; R8 name); only its type is used.
package W0;

public interface d_2 {
}
