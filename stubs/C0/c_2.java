// Stand-in for Play services' ClientSettings (not served here; R8 name); only a parameter type.
package C0;

public final class c_2 {
}
