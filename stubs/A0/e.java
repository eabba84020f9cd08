// Stand-in for Play services' GoogleApi.Settings (not served here; R8 name); only a parameter type.
package A0;

public final class e {
}
