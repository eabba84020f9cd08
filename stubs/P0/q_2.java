// Stand-in for Play services' Api.ClientKey (not served here; R8 name).
package P0;

public final class q_2 {
}
