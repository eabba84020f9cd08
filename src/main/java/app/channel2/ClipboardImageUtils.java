/*
 * Reduces a clipboard MIME type to an image type that may be pasted, or to null.
 */
package app.channel2;

import java.util.Locale;

import app.webview.ClipboardImageReader;

public abstract class ClipboardImageUtils {
    /**
     * The image type a clip may be pasted as: the MIME type without parameters, trimmed and in lower
     * case, if it is one of ClipboardImageReader.ALLOWED_IMAGE_TYPES; otherwise null.
     */
    public static String normalizeFormat(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        int parameters = mimeType.indexOf(';');
        // Only the text before the first ';' counts; for example " image/PNG ; x=1" becomes
        // "image/png" before the allowed-set check.
        String type = (parameters < 0 ? mimeType : mimeType.substring(0, parameters)).trim().toLowerCase(Locale.ROOT);
        return ClipboardImageReader.ALLOWED_IMAGE_TYPES.contains(type) ? type : null;
    }
}
