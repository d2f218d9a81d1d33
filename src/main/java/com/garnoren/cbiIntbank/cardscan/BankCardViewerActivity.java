/*
 * Full-screen camera screen that photographs a bank card, crops the photo to the on-screen framing
 * rectangle and returns the file path to the caller. The SurfaceHolder callbacks and onResume open
 * the camera once a preview surface exists. A take-photo tap captures a JPEG, which is rotated and
 * saved on a CameraThreadPool thread; the path comes back to the main thread through the handler
 * and reveals the confirm button. Confirm crops the saved file in place and finishes with
 * RESULT_OK. Back either cancels the pending capture and restarts the preview or closes the
 * screen, depending on the shared takingPhoto flag.
 */
package com.garnoren.cbiIntbank.cardscan;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennoria.library.base.BaseCompatActivity;
import com.fennoria.library.utils.AppUtil;
import com.fennoria.library.utils.DeviceUtils;
import com.fennoria.library.utils.ImageHelper;
import com.fennoria.library.utils.LLog;
import com.fennoria.library.utils.PathTools;
import com.fennoria.library.utils.ViewHelper;
import com.garnoren.cbiIntbank.R;
import com.garnoren.cbiIntbank.cardscan.camera.CameraManager;
import com.garnoren.cbiIntbank.cardscan.camera.CameraThreadPool;
import com.garnoren.cbiIntbank.cardscan.view.ViewerRectView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class BankCardViewerActivity extends BaseCompatActivity implements SurfaceHolder.Callback {

  private CameraManager cameraManager;

  private String photoPath;

  private SurfaceView previewView;
  private ImageView confirmView;

  /**
   * True from a capture request until back cancels it or the camera is released; it blocks further
   * captures and switches the back button's role.
   */
  private AtomicBoolean takingPhoto;
  /**
   * Pattern yields a 17-digit millisecond timestamp used as the photo file name.
   */
  private SimpleDateFormat dateFormat;

  /**
   * Subtracted from the crop's top edge in scaleRect; falls back to 25dp when the device reports
   * 0.
   */
  private int statusHeight;
  /**
   * Screen size captured in initState, used as the divisors when mapping screen coordinates to
   * photo pixels.
   */
  private int screenWidth, screenHeight;

  private static final int MSG_PREVIEW = 100;
  private static final int MSG_PHOTO_TAKEN = 200;
  private static final int MSG_FAILED = 400;

  private ImageView backView;

  private WeakHandler handler;
  /**
   * Set once a surface exists; onResume then opens the camera directly instead of waiting for
   * surfaceCreated.
   */
  private boolean surfaceReady;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_card_viewer);
    ViewHelper.setStatusBarTransparent(this);
    initState();
    initViews();
  }

  @Override protected void onDestroy() {
    // Releasing the camera also drops messages already queued for this activity, so none is
    // handled after destruction.
    releaseCamera();
    if (!surfaceReady) previewView.getHolder().removeCallback(this);
    super.onDestroy();
  }

  private void releaseCamera() {
    takingPhoto.set(false);
    cameraManager.stopPreview();
    cameraManager.closeDriver();
    handler.removeMessages(MSG_PREVIEW);
    handler.removeMessages(MSG_PHOTO_TAKEN);
    handler.removeMessages(MSG_FAILED);
  }

  private void initState() {
    surfaceReady = false;
    handler = new WeakHandler(this);
    takingPhoto = new AtomicBoolean(false);
    takingPhoto.set(false);
    dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
    cameraManager = new CameraManager(getApplication());
    statusHeight = DeviceUtils.getStatusBarHeight(getApplication());
    if (statusHeight == 0) statusHeight = AppUtil.dip2px(getApplication(), 25f);
    Point screen = DeviceUtils.getScreenSize(getApplication());
    screenWidth = screen.x;
    screenHeight = screen.y;
    LLog.logInfo("screen: " + screen.toString());
    LLog.logInfo("statusHeight: " + statusHeight);
  }

  private void cancelOrExit() {
    // While a capture is pending or awaiting confirmation, back hides confirm, restores the close
    // icon and restarts the preview stopped in onPictureTaken; otherwise it closes the screen with
    // a slide-down exit.
    if (takingPhoto.get()) {
      takingPhoto.set(false);
      ViewHelper.hide(confirmView);
      updateBackButton();
      cameraManager.startPreview();
    } else {
      finish();
      overridePendingTransition(0, R.anim.slide_out_bottom);
    }
  }

  private void initViews() {
    TextView titleView = findViewById(R.id.acv_title);
    titleView.setText(getString(R.string.card_sweep));
    ViewerRectView rectView = findViewById(R.id.acv_rect_view);
    previewView = findViewById(R.id.acv_preview_view);
    confirmView = findViewById(R.id.acv_take_confirm);
    // Confirm stays hidden until a saved photo path arrives with MSG_PHOTO_TAKEN.
    ViewHelper.hide(confirmView);
    rectView.setDrawMsg(getString(R.string.card_rect_align));
    rectView.setCameraManager(cameraManager);
    backView = findViewById(R.id.acv_take_back);
    updateBackButton();
    backView.setOnClickListener(this::onBackClick);
    ImageView photoView = findViewById(R.id.acv_take_photo);
    photoView.setOnClickListener(this::onTakePhotoClick);
  }

  private void onBackClick(View v) {
    cancelOrExit();
  }

  private void onTakePhotoClick(View view) {
    takePhoto();
  }

  private void onConfirmClick(View view) {
    cropAndSave(photoPath);
  }

  private void openCamera(@NonNull SurfaceHolder holder) {
    // Both onResume and surfaceCreated can call this, so an already open camera is left as is.
    if (cameraManager.isOpen()) return;
    try {
      cameraManager.openDriver(holder);
      cameraManager.startPreview();
      cameraManager.requestPreviewFrame(handler, MSG_PREVIEW);
    } catch (IOException e) {
      LLog.logException(e);
    } catch (RuntimeException e) {
      LLog.logWarn("Unexpected error initializing camera" + e.getMessage());
    }
  }

  private void onHandlerMessage(Message msg) {
    // Runs on the main thread, because the handler was created in onCreate and so uses the main
    // looper.
    switch (msg.what) {
      case MSG_PREVIEW:
        LLog.logDebug("preview~~~~");
        break;
      case MSG_PHOTO_TAKEN:
        // A save that finishes after back cancelled its capture shows nothing.
        if (!takingPhoto.get()) break;
        // Kept for the confirm click, which crops this file.
        photoPath = (String) msg.obj;
        ViewHelper.show(confirmView);
        confirmView.setOnClickListener(this::onConfirmClick);
        break;
      // Only logs, so after a failed crop the screen stays open and the user can back out.
      case MSG_FAILED:
        LLog.logDebug("failed~~~~");
        break;
    }
  }

  private void processPhoto(byte[] data) {
    saveJpeg(data);
  }

  private void takePhoto() {
    // Taps are ignored while a capture is pending or unconfirmed; the flag is set before
    // takePicture, so a quick double tap can't start two captures.
    if (takingPhoto.get()) return;
    takingPhoto.set(true);
    updateBackButton();
    cameraManager.takePicture(this::onPictureTaken);
  }

  private void onPictureTaken(byte[] data, Camera camera) {
    // The preview stays frozen until back restarts it, while decoding, rotating and saving run off
    // the main thread.
    cameraManager.stopPreview();
    CameraThreadPool.execute(() -> {
      processPhoto(data);
    });
  }

  private void saveJpeg(byte[] data) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // RGB_565 uses 2 bytes per pixel instead of 4, halving memory for the full-size photo.
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
    //旋转摄像头90度
    bitmap = ImageHelper.rotateBitmap(bitmap, 90.0F, true);
    // After the 90 degree turn, the width and height of the saved file are what scaleRect later
    // scales to.
    String filePath = createPhotoPath();
    LLog.logInfo("take photo filePath: " + filePath);
    ImageHelper.saveBitmap(bitmap, filePath, Bitmap.CompressFormat.JPEG);
    // Sends the path back to the main thread, where onHandlerMessage handles it.
    Message.obtain(handler, MSG_PHOTO_TAKEN, filePath).sendToTarget();
  }

  @NonNull private String createPhotoPath() {
    String saveDir = PathTools.getCacheDirPath(this, "card_recog");
    String fileName = String.format(Locale.getDefault(), "%s.jpg", dateFormat.format(new Date(System.currentTimeMillis())));
    // The name is appended directly to the directory string returned by PathTools.
    return saveDir + fileName;
  }

  private void updateBackButton() {
    Resources resources = getResources();
    // Back shows a return icon while a capture is pending and a close icon otherwise.
    backView.setImageDrawable(takingPhoto.get() ? resources.getDrawable(R.drawable.xml_ocr_take_photo_back)
          : resources.getDrawable(R.drawable.ocr_take_photo_closed));
  }

  @Override public void surfaceCreated(SurfaceHolder holder) {
    if (!surfaceReady) {
      surfaceReady = true;
      openCamera(holder);
    }
  }

  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // With the flag cleared, a later onResume registers the callback again instead of opening the
    // camera directly.
    surfaceReady = false;
  }

  @Override public void surfaceDestroyed(SurfaceHolder holder) {
    // The camera is bound to this surface, so it is stopped and closed when the surface goes away.
    cameraManager.stopPreview();
    cameraManager.closeDriver();
  }

  @Override protected void onResume() {
    super.onResume();
    if (surfaceReady) {
      openCamera(previewView.getHolder());
    } else {
      // The camera opens later, in surfaceCreated.
      previewView.getHolder().addCallback(this);
    }
  }

  /**
   * This maps screen coordinates to photo pixels. Example: screen 1080x1920, photo 2160x3840, rect
   * (100,400,980,1000), statusHeight 60 gives (200,740,1960,2000). The status offset is subtracted
   * after scaling and only from the top edge.
   */
  @NonNull private Rect scaleRect(@NonNull Rect r, int photoWidth, int photoHeight) {
    // Multiplying before dividing keeps integer division from losing more than one pixel per edge.
    int left = r.left * photoWidth / screenWidth;
    int top = r.top * photoHeight / screenHeight - statusHeight;
    int right = r.right * photoWidth / screenWidth;
    int bottom = r.bottom * photoHeight / screenHeight;
    return new Rect(left, top, right, bottom);
  }

  private void cropAndSave(String filePath) {
    // The framing rect is in screen coordinates; when it is null, nothing is cropped and the user
    // stays on the confirm step.
    Rect rect = cameraManager.getFramingRect();
    if (rect == null) {
      Toast.makeText(getApplication(), getString(R.string.card_camera_failed), Toast.LENGTH_LONG).show();
      return;
    }
    try {
      BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filePath, true);
      LLog.logDebug("decoder: " + decoder.getWidth() + "x" + decoder.getHeight());
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      // Only the mapped region is decoded, so the full photo never has to be held in memory here.
      Bitmap bitmap = decoder.decodeRegion(scaleRect(rect, decoder.getWidth(), decoder.getHeight()), options);
      // The crop overwrites the same file, so the path returned to the caller points at the
      // cropped image.
      try (FileOutputStream fos = new FileOutputStream(new File(filePath));
           BufferedOutputStream bos = new BufferedOutputStream(fos)) {
        // JPEG at quality 80; the finally block frees both bitmap and decoder even if writing
        // fails.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
      } finally {
        bitmap.recycle();
        decoder.recycle();
      }

      Intent intent = new Intent();
      // The caller reads the cropped file's path from the "image" extra.
      intent.putExtra("image", filePath);
      setResult(RESULT_OK, intent);
      finish();
      overridePendingTransition(0, R.anim.slide_out_bottom);
    } catch (IOException e) {
      e.printStackTrace();
      Message.obtain(handler, MSG_FAILED).sendToTarget();
    }
  }

  private static final class WeakHandler extends Handler {
    /**
     * A SoftReference lets the activity be collected while messages are still queued;
     * handleMessage drops any message once the reference is cleared.
     */
    private final SoftReference<Activity> activityRef;

    @Override public void handleMessage(@NonNull Message msg) {
      super.handleMessage(msg);
      if (activityRef.get() == null) return;
      ((BankCardViewerActivity) activityRef.get()).onHandlerMessage(msg);
    }

    private WeakHandler(BankCardViewerActivity activity) {
      this.activityRef = new SoftReference<>(activity);
    }
  }
}
