// Stand-in for an ML Kit module descriptor (not served here).
package app.modules;

public final class ModuleInfo {
    public final String name;

    public ModuleInfo(String name) {
        this.name = name;
    }
}
