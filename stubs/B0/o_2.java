// Stand-in for Play services' connection callbacks (not served here; R8 name); only a parameter type.
package B0;

public interface o_2 {
}
