// Stand-in for an ML Kit component (not served here; R8 name); only looked up and passed on.
package h1;

public final class j_2 {
}
