// Stand-in for MediaStore's thumbnails, as a Robolectric shadow of ContentResolver.
package app.screenshots;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Size;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * ContentResolver.loadThumbnail for the start and the tests: Robolectric's legacy ImageDecoder
 * cannot decode at SDK 35, so the thumbnail is the image decoded with BitmapFactory and scaled to
 * fit the size, as MediaStore would give it.
 */
@Implements(ContentResolver.class)
public class ThumbnailShadow extends ShadowContentResolver {
    @RealObject
    private ContentResolver realResolver;

    @Implementation
    protected Bitmap loadThumbnail(Uri uri, Size size, CancellationSignal signal) throws IOException {
        Bitmap image;
        try (InputStream input = realResolver.openInputStream(uri)) {
            image = BitmapFactory.decodeStream(input);
        }
        if (image == null) {
            throw new IOException("not an image: " + uri);
        }
        float scale = Math.min(1f, Math.min(size.getWidth() / (float) image.getWidth(), size.getHeight() / (float) image.getHeight()));
        return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true);
    }
}
