// Stand-in for an ML Kit component input (not served here; R8 name); only a cast target.
package P0;

public final class n_2 {
}
