// Stand-in for Play services' TelemetryData (not served here; R8 name); only passed on.
package C0;

public final class k_2 {
}
