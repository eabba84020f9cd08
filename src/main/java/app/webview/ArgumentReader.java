/*
 * Reads typed arguments out of a map for bridge calls, turning every missing or malformed value
 * into a BridgeException with code invalid_arguments and a per-argument message. Strings may be
 * required to be non-blank and length-limited, numbers must be positive Integer or Long values,
 * and the gateway origin must already be in its canonical HTTPS form. The kind field selects a
 * switch branch in the numeric readers, but each branch applies the same rule.
 */
package app.webview;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.text.StringsKt;

public final class ArgumentReader {
    /**
     * Argument values looked up by name; a missing key reads as null and fails the type checks.
     */
    public final Map args;
    public final int kind;

    public ArgumentReader(int kind, Map args) {
        this.kind = kind;
        this.args = args;
    }

    // 只接受规范形式的 HTTPS Origin：无用户信息、路径、查询和片段，主机为小写。
    public String requireGatewayOrigin() throws BridgeException {
        // This read is outside the try, so a missing or non-string gatewayOrigin is reported with
        // the string-type message, not the origin message.
        String gatewayOriginStr = requireString("gatewayOrigin");
        try {
            // Both URI parse errors and the IllegalArgumentException thrown by each failed check
            // end in the catch below.
            URI uri = new URI(gatewayOriginStr);
            String host = uri.getHost();
            if (host != null) {
                if (Objects.equals(uri.getScheme(), "https") && uri.getRawUserInfo() == null) {
                    String path = uri.getRawPath();
                    // An origin carries no path, query or fragment; a trailing slash gives the
                    // path "/" and is rejected. Port -1 means no port was written.
                    if ((path == null || path.length() == 0) && uri.getRawQuery() == null && uri.getRawFragment() == null && uri.getPort() >= -1 && uri.getPort() <= 65535) {
                        String lowerCase = host.toLowerCase(Locale.ROOT);
                        // A host containing a colon but lacking brackets is wrapped so the rebuilt
                        // origin keeps IPv6 form.
                        if (lowerCase.indexOf(':', 0) >= 0 && !lowerCase.startsWith("[")) {
                            lowerCase = "[" + lowerCase + "]";
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append("https://");
                        sb.append(lowerCase);
                        sb.append(uri.getPort() == -1 ? "" : ":" + uri.getPort());
                        String normalizedOrigin = sb.toString();
                        // The input must already equal the rebuilt origin: for instance an
                        // upper-case letter in the host is lowercased above, so this comparison
                        // fails and the input is rejected.
                        if (Objects.equals(normalizedOrigin, gatewayOriginStr)) {
                            return normalizedOrigin;
                        }
                        throw new IllegalArgumentException();
                    }
                    throw new IllegalArgumentException();
                }
                throw new IllegalArgumentException();
            }
            throw new IllegalArgumentException();
        } catch (Exception e) {
            // Every failure is collapsed into one message, so callers cannot tell which check
            // rejected the value.
            throw new BridgeException("invalid_arguments", "gatewayOrigin 必须是规范 HTTPS Origin。");
        }
    }

    /**
     * Accepts only Integer or Long; a Double, a String or a missing value fails the type check,
     * and zero or a negative number fails the range check, each with the same message.
     */
    public long requirePositiveLong(String name) throws BridgeException {
        switch (kind) {
            case 3: {
                Object value = args.get(name);
                long longValue;
                if (value instanceof Integer) {
                    longValue = ((Integer) value).longValue();
                } else if (value instanceof Long) {
                    longValue = ((Long) value).longValue();
                } else {
                    throw new BridgeException("invalid_arguments", name + " 必须是正整数。");
                }
                if (longValue > 0) {
                    return longValue;
                }
                throw new BridgeException("invalid_arguments", name + " 必须是正整数。");
            }
            default: {
                Object value = args.get(name);
                long longValue;
                if (value instanceof Integer) {
                    longValue = ((Integer) value).longValue();
                } else if (value instanceof Long) {
                    longValue = ((Long) value).longValue();
                } else {
                    throw new BridgeException("invalid_arguments", name + " 必须是正整数。");
                }
                if (longValue > 0) {
                    return longValue;
                }
                throw new BridgeException("invalid_arguments", name + " 必须是正整数。");
            }
        }
    }

    public String requireString(String name) throws BridgeException {
        Object value = args.get(name);
        // Any non-String value, including null for a missing key, is rejected rather than
        // converted.
        String str = value instanceof String ? (String) value : null;
        if (str != null) {
            return str;
        }
        throw new BridgeException("invalid_arguments", name + " 必须是字符串。");
    }

    /**
     * Rejects blank strings and strings whose UTF-16 length exceeds maxCharacters; a string of
     * exactly maxCharacters passes.
     */
    public String requireStringMaxLength(String name, int maxCharacters) throws BridgeException {
        Object value = args.get(name);
        String str = value instanceof String ? (String) value : null;
        if (str != null) {
            // Blank covers the empty string and strings of only whitespace; both get the length
            // message.
            if (!StringsKt.isBlank(str)) {
                if (str.length() <= maxCharacters) {
                    return str;
                }
                throw new BridgeException("invalid_arguments", name + " 长度无效。");
            }
            throw new BridgeException("invalid_arguments", name + " 长度无效。");
        }
        throw new BridgeException("invalid_arguments", name + " 必须是字符串。");
    }

    /**
     * Applies the positive Integer or Long rule to the sessionId argument; every kind takes a
     * branch with identical checks.
     */
    public long requireSessionId() throws BridgeException {
        switch (kind) {
            case 2: {
                Object value = args.get("sessionId");
                long longValue;
                if (value instanceof Integer) {
                    longValue = ((Integer) value).longValue();
                } else if (value instanceof Long) {
                    longValue = ((Long) value).longValue();
                } else {
                    throw new BridgeException("invalid_arguments", "sessionId 必须是正整数。");
                }
                if (longValue > 0) {
                    return longValue;
                }
                throw new BridgeException("invalid_arguments", "sessionId 必须是正整数。");
            }
            case 1: {
                Object value = args.get("sessionId");
                long longValue;
                if (value instanceof Integer) {
                    longValue = ((Integer) value).longValue();
                } else if (value instanceof Long) {
                    longValue = ((Long) value).longValue();
                } else {
                    throw new BridgeException("invalid_arguments", "sessionId 必须是正整数。");
                }
                if (longValue > 0) {
                    return longValue;
                }
                throw new BridgeException("invalid_arguments", "sessionId 必须是正整数。");
            }
            case 0: {
                Object value = args.get("sessionId");
                long longValue;
                if (value instanceof Integer) {
                    longValue = ((Integer) value).longValue();
                } else if (value instanceof Long) {
                    longValue = ((Long) value).longValue();
                } else {
                    throw new BridgeException("invalid_arguments", "sessionId 必须是正整数。");
                }
                if (longValue > 0) {
                    return longValue;
                }
                throw new BridgeException("invalid_arguments", "sessionId 必须是正整数。");
            }
            default: {
                Object value = args.get("sessionId");
                long longValue;
                if (value instanceof Integer) {
                    longValue = ((Integer) value).longValue();
                } else if (value instanceof Long) {
                    longValue = ((Long) value).longValue();
                } else {
                    throw new BridgeException("invalid_arguments", "sessionId 必须是正整数。");
                }
                if (longValue > 0) {
                    return longValue;
                }
                throw new BridgeException("invalid_arguments", "sessionId 必须是正整数。");
            }
        }
    }
}
