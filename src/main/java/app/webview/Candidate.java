/*
 * Value pair of a clipboard content URI and its normalized image MIME type, picked by
 * ClipboardImageReader as the item to read.
 */
package app.webview;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

public final class Candidate {
    public final Uri uri;
    public final String mimeType;

    public Candidate(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Candidate)) {
            return false;
        }
        Candidate that = (Candidate) other;
        // Both fields use null-aware equality, so two candidates are equal only when URI and MIME
        // type both match.
        if (!Intrinsics.areEqual(uri, that.uri)) {
            return false;
        }
        if (!Intrinsics.areEqual(mimeType, that.mimeType)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the two field hashes as uri * 31 + mimeType, matching the fields that equals
        // compares.
        int result = uri.hashCode();
        result = result * 31 + mimeType.hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Candidate(uri=").append(uri);
        sb.append(", mimeType=").append(mimeType);
        sb.append(')');
        return sb.toString();
    }
}
