/*
 * Runs the bank card photo page end to end on a fake camera. The router module asks for the camera
 * permission before the page starts. The test then feeds the page its preview surface, checks the
 * overlay, takes a shot, confirms the crop and reads the JSON reply sent when the page finishes.
 * Private fields and the scaleRect method are reached by reflection, so renaming them breaks these
 * tests. The save completes asynchronously, so shoot sleeps and idles the main looper until the
 * confirm button shows.
 */
package com.garnoren.cbiIntbank.cardscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.fennoria.host.Host;
import com.fennoria.host.HostRunner;
import com.garnoren.cbiIntbank.R;
import com.garnoren.cbiIntbank.cardscan.camera.CameraManager;
import com.garnoren.cbiIntbank.cardscan.view.ViewerRectView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BankCardViewerActivityTest {

    @Test
    public void takesCropsAndReturnsTheCardPhoto() throws Exception {
        Host host = Host.open();
        host.call("PageRouteWXModule", "openCardRegionPageNative");
        // Opening the page asks for the camera permission first, and answering yes lets the page
        // start.
        assertEquals(Manifest.permission.CAMERA, shadowOf(host.activity()).getLastRequestedPermission().requestedPermissions[0]);
        host.answerPermissions(true);
        BankCardViewerActivity page = preview(host);

        View overlay = page.findViewById(R.id.acv_rect_view);
        Rect frame = cameraManager(page).getFramingRect();
        Bitmap shot = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        List<String> texts = new ArrayList<>();
        // drawText is overridden without calling super, so the overlay's text is recorded but
        // never painted and the pixel checks below see only the mask.
        overlay.draw(new Canvas(shot) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        assertEquals(List.of(page.getString(R.string.card_rect_align)), texts);
        // Points above-left of the frame and below it carry the mask colour, while the frame
        // centre stays fully transparent (0), so only the area outside the frame is dimmed.
        assertEquals(page.getColor(R.color.mask_view), shot.getPixel(frame.left / 2, frame.top / 2));
        assertEquals(page.getColor(R.color.mask_view), shot.getPixel(frame.centerX(), (frame.bottom + overlay.getHeight()) / 2));
        assertEquals(0, shot.getPixel(frame.centerX(), frame.centerY()));
        // A second overlay built with no attributes is drawn only to show that drawing it without
        // a message does not throw.
        ViewerRectView noMessage = new ViewerRectView(page, null);
        noMessage.setCameraManager(cameraManager(page));
        noMessage.layout(0, 0, overlay.getWidth(), overlay.getHeight());
        noMessage.draw(new Canvas(shot));

        String photo = shoot(page);
        assertTrue(photo, photo.contains("/card_recog/"));
        BitmapFactory.Options jpeg = bounds(photo);
        assertEquals("image/jpeg", jpeg.outMimeType);
        assertEquals(480, jpeg.outWidth); // the 640x480 frame turned upright
        assertEquals(640, jpeg.outHeight);

        // Confirm crops the saved file in place. The expected crop is the page's own scaleRect of
        // the framing rect onto the 480x640 photo, and the re-read bounds must equal its size.
        page.findViewById(R.id.acv_take_confirm).performClick();
        Rect crop = ReflectionHelpers.callInstanceMethod(page, "scaleRect", ClassParameter.from(Rect.class, frame),
                ClassParameter.from(int.class, 480), ClassParameter.from(int.class, 640));
        jpeg = bounds(photo);
        assertEquals(crop.width(), jpeg.outWidth);
        assertEquals(crop.height(), jpeg.outHeight);
        // Finishing the page sends the reply: code "1", the photo path as data, and the completion
        // message.
        host.finishPage(page);
        JSONObject reply = (JSONObject) host.lastReply().data;
        assertEquals("1", reply.get("code"));
        assertEquals(photo, reply.get("data"));
        assertEquals("银行卡拍照已完成！", reply.get("msg"));
    }

    @Test
    public void backDuringACaptureResumesThePreviewAndASecondBackCloses() throws Exception {
        // Both permissions are granted up front, so the page starts with no request left to
        // answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host host = Host.open();
        host.call("PageRouteWXModule", "openCardRegionPageNative");
        BankCardViewerActivity page = preview(host);
        ImageView back = page.findViewById(R.id.acv_take_back);
        assertTrue(back.getDrawable() instanceof BitmapDrawable);

        shoot(page);
        // Reads the camera held by the page's manager so the ShadowCamera can report whether the
        // preview is running.
        ShadowCamera camera = Shadow.extract((Camera) ReflectionHelpers.getField(cameraManager(page), "camera"));
        // After a shot the preview stops and back shows a different drawable. The first back
        // resumes the preview, hides confirm and restores the icon without closing the page; only
        // the second back finishes it.
        assertFalse(camera.isPreviewing());
        assertTrue(back.getDrawable() instanceof StateListDrawable);
        Host.tap(back);
        assertTrue(camera.isPreviewing());
        assertFalse(page.findViewById(R.id.acv_take_confirm).isShown());
        assertTrue(back.getDrawable() instanceof BitmapDrawable);
        assertFalse(page.isFinishing());
        Host.tap(back);
        assertTrue(page.isFinishing());
    }

    @Test
    public void scaleRectMapsScreenToPhotoAndLiftsOnlyTheTopByTheStatusBar() {
        // Worked example: a 1080x1920 screen mapped onto a 2160x3840 photo doubles both axes, so
        // left 100 becomes 200, right 980 becomes 1960 and bottom 1000 becomes 2000. The top ends
        // at 740, which is 60 above its doubled 800 and matches statusHeight.
        BankCardViewerActivity page = Robolectric.buildActivity(BankCardViewerActivity.class).create().get();
        ReflectionHelpers.setField(page, "screenWidth", 1080);
        ReflectionHelpers.setField(page, "screenHeight", 1920);
        ReflectionHelpers.setField(page, "statusHeight", 60);
        Rect rect = ReflectionHelpers.callInstanceMethod(page, "scaleRect",
                ClassParameter.from(Rect.class, new Rect(100, 400, 980, 1000)),
                ClassParameter.from(int.class, 2160), ClassParameter.from(int.class, 3840));
        assertEquals(new Rect(200, 740, 1960, 2000), rect);
    }

    /** Starts the page the module opened and hands it its preview surface. */
    private static BankCardViewerActivity preview(Host host) {
        BankCardViewerActivity page = (BankCardViewerActivity) host.startPage();
        SurfaceView view = page.findViewById(R.id.acv_preview_view);
        // Robolectric creates no real surface, so each registered callback is told surfaceCreated
        // by hand. The callback list is copied first so that a callback can change the holder's
        // list while the loop runs.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return page;
    }

    /** Presses the shutter and waits for the saved photo (confirm shown); returns its path. */
    private static String shoot(BankCardViewerActivity page) throws InterruptedException {
        page.findViewById(R.id.acv_take_photo).performClick();
        View confirm = page.findViewById(R.id.acv_take_confirm);
        // Up to 500 rounds of 10 ms, about five seconds in all. Each round idles the main looper
        // so posted UI updates can run. The assert below fails if confirm never became visible.
        for (int i = 0; i < 500 && confirm.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, confirm.getVisibility());
        return ReflectionHelpers.getField(page, "photoPath");
    }

    private static CameraManager cameraManager(BankCardViewerActivity page) {
        return ReflectionHelpers.getField(page, "cameraManager");
    }

    private static BitmapFactory.Options bounds(String path) throws IOException {
        byte[] bytes = Files.readAllBytes(Paths.get(path));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size and MIME type and no pixels, so decodeByteArray
        // returns no bitmap and the result is read from options.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options;
    }
}
