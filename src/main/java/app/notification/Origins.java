/*
 * Validates origin strings and resolves URI ports. canonicalOrigin accepts input only when it
 * already equals its own rebuilt canonical form and uses either HTTPS or an http loopback host
 * matching LAN_ORIGIN_PATTERN, and it reports every failure as IllegalArgumentException.
 * effectivePort supplies the scheme's default port when a URI names none.
 */
package app.notification;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class Origins {
    /**
     * Needs a 32-character label of a-z and 2-7, then .localhost and an explicit port of one to
     * five digits with no leading zero, so an http origin without a port never matches.
     */
    public static final Pattern LAN_ORIGIN_PATTERN =
            Pattern.compile("^http://[a-z2-7]{32}\\.localhost:([1-9][0-9]{0,4})$");

    public static String canonicalOrigin(String rawOrigin) {
        try {
            URI origin = new URI(rawOrigin);
            String host = origin.getHost();
            String path = origin.getRawPath();
            if (host == null || origin.getRawUserInfo() != null || (path != null && !path.isEmpty())
                    || origin.getRawQuery() != null || origin.getRawFragment() != null
                    || origin.getPort() > 65535) {
                throw new IllegalArgumentException("Origin is not canonical");
            }
            String normalizedHost = host.toLowerCase(Locale.ROOT);
            if (normalizedHost.contains(":") && !normalizedHost.startsWith("[")) {
                normalizedHost = "[" + normalizedHost + "]";
            }
            String canonical = origin.getScheme() + "://" + normalizedHost
                    + (origin.getPort() == -1 ? "" : ":" + origin.getPort());
            if (!canonical.equals(rawOrigin)) throw new IllegalArgumentException("Origin is not canonical");
            if (!"https".equals(origin.getScheme())
                    && !("http".equals(origin.getScheme())
                    && LAN_ORIGIN_PATTERN.matcher(canonical).matches())) {
                throw new IllegalArgumentException("Origin must use HTTPS or a protected LAN loopback route");
            }
            return canonical;
        } catch (IllegalArgumentException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalArgumentException("Origin must use HTTPS or a protected LAN loopback route");
        }
    }

    public static int effectivePort(URI target) {
        if (target.getPort() != -1) return target.getPort();
        if ("https".equalsIgnoreCase(target.getScheme())) return 443;
        if ("http".equalsIgnoreCase(target.getScheme())) return 80;
        return -1;
    }
}
