/*
 * Static one-call wrappers around Android platform APIs: thumbnail loading, SurfaceControl
 * builders and transactions for an overlay surface, ImageReader creation and starting a foreground
 * service with a type. Each method forwards its arguments to a single platform call and adds no
 * checks, so the platform's own exceptions pass straight to the caller.
 */
package app.channel;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.net.Uri;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceControl;

import com.rensania.app.AuthenticatedDownloadService;

import java.io.IOException;

public abstract class SurfaceUtils {
    public static Bitmap loadThumbnail(ContentResolver contentResolver, Uri uri, Size size) throws IOException {
        // The null CancellationSignal means the load cannot be cancelled once started; failures
        // surface as IOException.
        return contentResolver.loadThumbnail(uri, size, null);
    }

    public static Surface createSurface(SurfaceControl surfaceControl) {
        return new Surface(surfaceControl);
    }

    public static Insets bottomInsets(int offset) {
        // Insets.of takes left, top, right, bottom, so only the bottom edge gets the offset.
        return Insets.of(0, 0, 0, offset);
    }

    public static void startForegroundCompat(AuthenticatedDownloadService s, int id, Notification n) {
        // The service type passed here has to be among the types declared for the service in its
        // manifest, or the platform rejects the call.
        s.startForeground(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    public static void noop() {}

    public static void setRgbaFormat(SurfaceControl.Builder builder) {
        builder.setFormat(PixelFormat.RGBA_8888);
    }

    public static void setOverlayName(SurfaceControl.Builder builder) {
        builder.setName("Flutter Overlay Surface");
    }

    public static void setTopLayer(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        // Layer values order siblings under the same parent, with a higher value drawing above
        // lower ones.
        transaction.setLayer(surfaceControl, 1000);
    }

    public static void setBufferDimensions(SurfaceControl.Builder builder, int width, int height) {
        builder.setBufferSize(width, height);
    }

    public static void makeTransparent(SurfaceControl.Builder builder) {
        builder.setOpaque(false);
    }

    public static SurfaceControl.Builder newSurfaceBuilder() {
        return new SurfaceControl.Builder();
    }

    public static SurfaceControl.Transaction newTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static void showSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        transaction.setVisibility(surfaceControl, true);
    }

    public static void hideSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        transaction.setVisibility(surfaceControl, false);
    }

    public static ImageReader createImageReader(int width, int height) {
        // Up to 3 images can be acquired at once. The usage flags let the GPU both render into and
        // sample from the buffers.
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    public static ImageReader createReader(int width, int height) {
        // PRIVATE buffers have a layout meant for the platform and GPU rather than CPU reads; up
        // to 4 images can be held at once.
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 4, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static ImageReader createYuvImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 7, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
}
