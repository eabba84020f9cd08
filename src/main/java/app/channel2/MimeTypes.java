/*
 * Chooses the MIME type to record for a saved file from a declared type and the file name.
 */
package app.channel2;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public abstract class MimeTypes {
    /**
     * A specific type given (parameters dropped) wins; a missing or generic octet-stream type is
     * taken from the name's extension, for example "a.apk" gives
     * application/vnd.android.package-archive. Unknown stays application/octet-stream.
     */
    public static String resolve(String name, String mimeType) {
        if (mimeType != null) {
            // split with limit 2 keeps the text before the first ';', so "Text/HTML;
            // charset=utf-8" becomes "text/html".
            String type = mimeType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            // With no '/', or one at index 0, the type is not usable, so the name decides.
            if (type.indexOf('/') > 0 && !type.equals("application/octet-stream")) {
                return type;
            }
        }
        // A null name or a name without a dot gives application/octet-stream; otherwise the
        // lowercased text after the last dot is looked up, so "notes.TXT" looks up "txt".
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String fromName = dot < 0 ? null
            : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return fromName != null ? fromName : "application/octet-stream";
    }
}
