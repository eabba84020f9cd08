// Stand-in for Play services' ModuleAvailabilityResponse (not served here).
package app.modules;

public final class ModuleStatus {
    public boolean available;
}
