/*
 * Turns the current clipboard into a ClipboardImage in three steps: find the first content URI
 * whose image type can be resolved, read all its bytes through the ContentResolver, then take a
 * display name that passes length and character checks or fall back to a generic one. A missing
 * image or a failure to open or read it becomes a ClipboardException with a code, while a failed
 * name lookup only triggers the fallback. The bytes are returned Base64-encoded.
 */
package app.webview;

import app.channel2.ClipboardImageUtils;
import app.channel2.SetHelpers;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ClipboardImageReader {
    public static final Set ALLOWED_IMAGE_TYPES = SetHelpers.setOf("image/png", "image/jpeg", "image/webp");
    public final ContentResolver resolver;

    public ClipboardImageReader(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public ClipboardImage readClipboardImage(ClipData clip) throws ClipboardException {
        Candidate candidate = null;
        // Items are scanned in order and the first usable one wins; items without a URI or with a
        // non-content scheme, such as file or http, are skipped.
        for (int index = 0; index < clip.getItemCount(); index++) {
            Uri uri = clip.getItemAt(index).getUri();
            if (uri != null && Intrinsics.areEqual(uri.getScheme(), "content")) {
                // The resolver's reported type is tried first; a null from normalizeFormat sends
                // the code to the clip description instead.
                String mimeType = ClipboardImageUtils.normalizeFormat(resolver.getType(uri));
                if (mimeType == null) {
                    // The clip description's type is only trusted for single-item clips.
                    ClipDescription description = clip.getDescription();
                    mimeType = null;
                    // Takes the first description type that normalizes to a non-null value.
                    for (int typeIndex = 0; typeIndex < description.getMimeTypeCount(); typeIndex++) {
                        String description_mimeType = description.getMimeType(typeIndex);
                        mimeType = ClipboardImageUtils.normalizeFormat(description_mimeType);
                        if (mimeType != null) {
                            break;
                        }
                    }
                    if (clip.getItemCount() != 1) {
                        mimeType = null;
                    }
                }
                // An item whose type could not be resolved is skipped and the next item is tried.
                if (mimeType != null) {
                    candidate = new Candidate(uri, mimeType);
                    break;
                }
            }
        }
        // Reached with no candidate when the clip is empty or no item qualified.
        if (candidate == null) {
            throw new ClipboardException("clipboard_image_missing", "剪贴板里没有可粘贴的 PNG、JPEG 或 WebP 图片。");
        }
        byte[] bytes;
        InputStream input;
        try {
            Uri uri = candidate.uri;
            input = resolver.openInputStream(uri);
            if (input == null) {
                throw new ClipboardException("clipboard_image_unavailable", "无法读取剪贴板图片，请重新复制后再试。");
            }
            try {
                // The whole stream is read into memory before encoding.
                bytes = ByteStreamsKt.readBytes(input);
            } catch (Throwable th) {
                // closeFinally closes the stream while keeping the read failure as the primary
                // exception, which is then rethrown.
                CloseableKt.closeFinally(input, th);
                throw th;
            }
            input.close();
        } catch (ClipboardException ex) {
            throw ex;
        } catch (IOException | SecurityException ex) {
            throw new ClipboardException("clipboard_image_unavailable", "无法读取剪贴板图片，请重新复制后再试。");
        }
        String displayName;
        Uri uri2 = candidate.uri;
        try {
            // Asks only for the display name column; a null cursor, an empty result or any
            // RuntimeException from the provider leaves the name null and triggers the fallback
            // below.
            Cursor cursor = resolver.query(uri2, new String[]{"_display_name"}, null, null, null);
            if (cursor == null) {
                displayName = null;
            } else {
                Cursor it = cursor;
                String value;
                try {
                    value = it.moveToFirst() ? it.getString(0) : null;
                } catch (Throwable th) {
                    CloseableKt.closeFinally(it, th);
                    throw th;
                }
                it.close();
                displayName = value;
            }
        } catch (RuntimeException ex) {
            displayName = null;
        }
        String nameCandidate = displayName;
        String candidateName = null;
        if (nameCandidate != null) {
            CharSequence result = StringsKt.trim((CharSequence) nameCandidate);
            String value = result.toString();
            String name = value;
            // A name is kept only when, after trimming, it has 1 to 160 characters and contains no
            // control character, slash or backslash; for example "  photo.png " becomes
            // "photo.png", while "dir/photo.png" is rejected.
            if (name != null && name.length() > 0 && name.length() <= 160) {
                boolean valid = true;
                for (int charIndex = 0; charIndex < name.length(); charIndex++) {
                    char character = name.charAt(charIndex);
                    if (Character.isISOControl(character)
                                || character == '/'
                                || character == '\\') {
                        valid = false;
                        break;
                    }
                }
                if (valid) {
                    candidateName = name;
                }
            }
        }
        String name = candidateName;
        if (name == null) {
            String candidate_mimeType = candidate.mimeType;
            String extension;
            // The fallback name is built from the MIME type, so image/jpeg gives
            // clipboard-image.jpg; any other type throws IllegalArgumentException, which is not a
            // ClipboardException.
            switch (candidate_mimeType) {
                case "image/png":
                    extension = "png";
                    break;
                case "image/jpeg":
                    extension = "jpg";
                    break;
                case "image/webp":
                    extension = "webp";
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported clipboard image MIME type");
            }
            name = "clipboard-image." + extension;
        }
        String mimeType = candidate.mimeType;
        // NO_WRAP yields one line with no newline characters.
        String encodeToString = Base64.encodeToString(bytes, Base64.NO_WRAP);
        Intrinsics.checkNotNullExpressionValue(encodeToString, "encodeToString(...)");
        return new ClipboardImage(name, mimeType, encodeToString);
    }
}
