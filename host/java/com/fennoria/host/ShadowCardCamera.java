/*
 * Robolectric shadow for android.hardware.Camera that replaces takePicture. It calls the shutter
 * callback, paints a grey ARGB bitmap the size of the camera's current preview size, compresses it
 * to JPEG at quality 90 and hands the bytes to the jpeg callback synchronously on the calling
 * thread; the raw callback is never called.
 */
package com.fennoria.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Device stand-in for the camera: Robolectric's camera hands empty JPEG bytes; this one hands a
 * real (plain grey) JPEG of the preview size, at once on the calling thread. Registered for every
 * run in robolectric.properties.
 */
@Implements(Camera.class)
public class ShadowCardCamera extends ShadowCamera {

    /**
     * The real Camera supplies the preview size and is passed back to the callback.
     */
    @RealObject private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        // Without a jpeg callback no image is encoded.
        if (jpeg == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(out.toByteArray(), camera);
    }
}
