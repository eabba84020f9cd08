package app.channel2;

import java.net.URI;
import java.util.Locale;

public abstract class OriginUtils {
    public static String normalizeOrigin(URI uri, boolean allowLocalHttp) {
        String scheme = uri.getScheme() == null
                ? ""
                : uri.getScheme().toLowerCase(Locale.ROOT);
        String rawHost = uri.getHost();
        // A missing host, user info or an out-of-range port is rejected. Port -1 means none was
        // given.
        if (rawHost == null || rawHost.isEmpty() || uri.getRawUserInfo() != null
                || uri.getPort() < -1 || uri.getPort() > 65_535) {
            throw new IllegalArgumentException("A Origin 无效");
        }
        var host = rawHost.toLowerCase(Locale.ROOT);
        boolean https = "https".equals(scheme);
        // Plain http needs the flag, a host of exactly 32 characters from a-z and 2-7 before
        // ".localhost", and an explicit port.
        var localHttp = allowLocalHttp && "http".equals(scheme)
                && host.matches("^[a-z2-7]{32}\\.localhost$")
                && uri.getPort() >= 1;
        if (!https && !localHttp) {
            throw new IllegalArgumentException("A Origin 必须使用 HTTPS 或受保护的本机代理");
        }
        // URI.getHost() already brackets IPv6 literals
        var authority = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
        // The port is added only when written in the input, so ":443" stays in the result.
        if (uri.getPort() != -1) authority += ":" + uri.getPort();
        return scheme + "://" + authority;
    }

    public static String requireHttpsOrigin(String value) {
        // Local http is never allowed here.
        var origin = parseOrigin(value, false);
        if (!origin.startsWith("https://")) {
            throw new IllegalArgumentException("A 地址必须是纯 HTTPS Origin，不能包含路径、查询或账号信息。");
        }
        return origin;
    }

    public static String parseOrigin(String value, boolean allowLocalHttp) {
        try {
            // A null value parses as an empty string, which has no host and is rejected.
            var uri = new URI(value == null ? "" : value.trim());
            var path = uri.getRawPath();
            // Only an empty path or "/" is accepted, with no query or fragment.
            if ((path != null && !path.isEmpty() && !"/".equals(path))
                    || uri.getRawQuery() != null || uri.getRawFragment() != null) {
                throw new IllegalArgumentException("A 地址必须是纯 Origin");
            }
            return normalizeOrigin(uri, allowLocalHttp);
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalArgumentException("A 地址格式无效。", error);
        }
    }
}
