// Stand-in for Play services' LibraryVersion (not served here): versions from the libraries' properties files.
package app.versions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class VersionLookup {
    public static final VersionLookup INSTANCE = new VersionLookup();

    /** The version in /<name>.properties on the class path, or "UNKNOWN". */
    public Object versionOf(String name) {
        try (InputStream in = VersionLookup.class.getResourceAsStream("/" + name + ".properties")) {
            if (in != null) {
                Properties properties = new Properties();
                properties.load(in);
                return properties.getProperty("version", "UNKNOWN");
            }
        } catch (IOException e) {
            return "UNKNOWN";
        }
        return "UNKNOWN";
    }
}
