// Stand-in for Play services' TelemetryLoggingOptions (not served here; R8 name).
package C0;

public final class l_2 {
    public String b;
}
