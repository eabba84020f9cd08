/*
 * Holds the decoded fields of one LAN pairing QR code, and supplies static validators that read
 * the QR text. parseQuery splits the raw query into a name-to-value map. Each other static method
 * validates a single value and throws IllegalArgumentException instead of returning a default. The
 * constructor stores what it is given without checking it.
 */
package app.lan;

import app.channel2.OriginUtils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

/** One pairing offer of A, read from its QR text, and the parsers of the QR fields. */
public final class PairingOffer {
    /**
     * parseQuery does not consult this set; it only names the fields a complete pairing QR
     * carries.
     */
    public static final HashSet REQUIRED_FIELDS = new HashSet<>(Arrays.asList(
            "v", "endpoint", "offer", "secret", "pairKey", "aKeyFingerprint", "port", "addresses", "expires"));
    /**
     * Ids are 1 to 64 characters of letters, digits, '_' or '-', anchored at both ends.
     */
    private static final Pattern ID = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");
    private static final Pattern IPV4 = Pattern.compile("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$");
    private static final Pattern IPV6 = Pattern.compile("^[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*$");

    public final String endpointId;
    public final String offerId;
    public final byte[] secret;
    public final byte[] pairingKey;
    public final byte[] identityFingerprint;
    public final int port;
    public final ArrayList addresses;
    public final String gateway;

    public PairingOffer(String endpointId, String offerId, byte[] secret, byte[] pairingKey,
            byte[] identityFingerprint, int port, ArrayList addresses, String gateway) {
        this.endpointId = endpointId;
        this.offerId = offerId;
        this.secret = secret;
        this.pairingKey = pairingKey;
        this.identityFingerprint = identityFingerprint;
        this.port = port;
        this.addresses = addresses;
        this.gateway = gateway;
    }

    /** name=value pairs joined by '&', percent-decoded; a repeated name is refused. */
    public static HashMap parseQuery(String rawQuery) {
        HashMap<String, String> fields = new HashMap<>();
        // A null or empty query yields an empty map, not an error.
        if (rawQuery == null || rawQuery.isEmpty()) {
            return fields;
        }
        // Limit -1 keeps empty pieces, so 'a=1&&b=2' or a trailing '&' produces an empty pair that
        // the check below rejects.
        for (String pair : rawQuery.split("&", -1)) {
            // eq <= 0 rejects a pair with no '=' and also a pair with an empty name such as '=x';
            // an empty value, as in 'a=', is allowed.
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("LAN pairing QR field is malformed");
            }
            // The name is decoded before the duplicate check, so 'port' and 'p%6Frt' count as the
            // same field and the second one is refused.
            String name = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
            // put returns the previous value, so a non-null result means the decoded name was
            // already present.
            if (fields.put(name, URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)) != null) {
                throw new IllegalArgumentException("LAN pairing QR repeats " + name);
            }
        }
        return fields;
    }

    public static String requireId(String value, String label) {
        if (value == null || !ID.matcher(value).matches()) {
            throw new IllegalArgumentException(label + " is invalid");
        }
        return value;
    }

    public static int parsePort(String value) {
        // The pattern allows 1 to 5 digits with no leading zero, so '0' and '08080' fail; the
        // numeric bound then rejects 65536 through 99999.
        if (value != null && value.matches("^[1-9]\\d{0,4}$") && Integer.parseInt(value) <= 65535) {
            return Integer.parseInt(value);
        }
        throw new IllegalArgumentException("LAN pairing port is invalid");
    }

    /** Comma-separated IPv4 or IPv6 literals; an empty value gives no address. */
    public static ArrayList<String> parseAddresses(String value) {
        ArrayList<String> addresses = new ArrayList<>();
        if (value == null || value.isEmpty()) {
            return addresses;
        }
        for (String address : value.split(",", -1)) {
            if (!IPV4.matcher(address).matches() && !IPV6.matcher(address).matches()) {
                throw new IllegalArgumentException("LAN pairing address is invalid");
            }
            addresses.add(address);
        }
        return addresses;
    }

    /** Unix time in milliseconds. */
    public static long parseExpiry(String value) {
        // At most 15 digits keeps the number far inside the long range, so parseLong cannot
        // overflow here.
        if (value != null && value.matches("^\\d{1,15}$")) {
            return Long.parseLong(value);
        }
        throw new IllegalArgumentException("LAN pairing expiry is invalid");
    }

    public static String parseGateway(String value) {
        // The HTTPS-origin rule and its failure behaviour come from
        // OriginUtils.requireHttpsOrigin.
        return OriginUtils.requireHttpsOrigin(value);
    }
}
