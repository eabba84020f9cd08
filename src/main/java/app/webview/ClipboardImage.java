/*
 * Result of reading a clipboard image: a file name, its MIME type and the whole file encoded as
 * single-line Base64.
 */
package app.webview;

import kotlin.jvm.internal.Intrinsics;

public final class ClipboardImage {
    public final String name;
    public final String mimeType;
    public final String base64;

    public ClipboardImage(String name, String mimeType, String base64) {
        // A null name throws here, before any field is set; mimeType and base64 are not checked.
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.mimeType = mimeType;
        this.base64 = base64;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClipboardImage)) {
            return false;
        }
        ClipboardImage that = (ClipboardImage) other;
        if (!Intrinsics.areEqual(name, that.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(mimeType, that.mimeType)) {
            return false;
        }
        // Equality includes the full Base64 payload, so comparing two large images costs time
        // proportional to their size.
        if (!Intrinsics.areEqual(base64, that.base64)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = result * 31 + mimeType.hashCode();
        result = result * 31 + base64.hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ClipboardImage(name=").append(name);
        sb.append(", mimeType=").append(mimeType);
        // The string includes the entire Base64 payload, which can be very long for large images.
        sb.append(", base64=").append(base64);
        sb.append(')');
        return sb.toString();
    }
}
