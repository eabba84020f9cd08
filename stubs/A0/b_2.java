// Stand-in for Play services' Api.ApiOptions (not served here; R8 name); only a parameter type.
package A0;

public interface b_2 {
}
