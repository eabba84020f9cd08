// Stand-in for the system-UI visibility listener inside the Flutter embedding's PlatformPlugin (not served here).
package io.flutter.plugin.platform;

public final class SystemChromeListener {
    public final Plugin plugin;

    public SystemChromeListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /** The PlatformPlugin, holding its platform channel. */
    public static final class Plugin {
        public Object platformChannel;
    }
}
