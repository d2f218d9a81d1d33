/*
 * Bitmap helpers for decoding, compositing, writing text, scaling, rotating and saving. Each
 * transform returns a new bitmap, and with recycle true it frees the inputs, except an input that
 * is returned as the result.
 */
package com.fennoria.library.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片工具；recycle 为 true 时回收传入的图片（结果就是传入的图片时除外）
 */
public class ImageHelper {

    private ImageHelper() {
    }

    /**
     * 按资源所在目录的密度解码（缩放到屏幕密度）
     */
    public static Bitmap decodeRawResourceWithDensity(Resources res, int id) {
        TypedValue value = new TypedValue();
        // The TypedValue receives the resource folder's density, which decodeResourceStream uses
        // to scale to the screen density.
        try (InputStream is = res.openRawResource(id, value)) {
            return BitmapFactory.decodeResourceStream(res, value, is, null, null);
        } catch (IOException e) {
            LLog.logException(e);
            // Read errors, including errors on close, give null.
            return null;
        }
    }

    /**
     * 读取 assets 中的图片，失败时返回 null
     */
    public static Bitmap loadAssetBitmap(Context context, String path) {
        try (InputStream is = context.getAssets().open(path)) {
            // decodeStream gives null for data it cannot decode, just as a missing asset does.
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            LLog.logException(e);
            return null;
        }
    }

    /**
     * 把 overlay 画在 background 的 (x, y) 处，返回新图片
     */
    public static Bitmap overlayBitmap(Bitmap background, Bitmap overlay, int x, int y, boolean recycle) {
        // A mutable ARGB_8888 copy is needed, since a Canvas can only draw on a mutable bitmap;
        // the background itself stays unchanged.
        Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
        // The overlay keeps its own pixel size, and any part outside the background is clipped.
        new Canvas(result).drawBitmap(overlay, x, y, null);
        if (recycle) {
            // Both inputs are freed, so the caller must not use either afterwards.
            background.recycle();
            overlay.recycle();
        }
        return result;
    }

    /**
     * 在图片上以 (x, y) 为基线起点写字，返回新图片
     */
    public static Bitmap drawTextOnBitmap(Bitmap bitmap, String text, int x, int y, boolean recycle) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Fixed style: black anti-aliased text at 28 pixels.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(28f);
        // y is the baseline, so the glyphs rise above it; at y = 0 most of the text falls outside
        // the image.
        new Canvas(result).drawText(text, x, y, paint);
        if (recycle) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * 保存图片并返回文件路径，失败返回 null；path 是目录时在其中新建文件
     */
    public static String saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        File file = new File(path);
        if (file.isDirectory()) {
            // Only PNG and JPEG have their own extension; any other format gets ".webp".
            String ext = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
            // A directory gets a new file named like "img<millis>.png".
            file = new File(file, "img" + System.currentTimeMillis() + ext);
        }
        File parent = file.getParentFile();
        if (parent != null) {
            // Creates missing parent directories, so a new nested path can be written.
            parent.mkdirs();
        }
        try (OutputStream os = new FileOutputStream(file)) {
            // Saved at quality 100.
            bitmap.compress(format, 100, os);
            return file.getAbsolutePath();
        } catch (IOException e) {
            LLog.logException(e);
            return null;
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean recycle) {
        Bitmap result = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap can return the same object when the size does not change, so the
        // check keeps the result from being freed.
        if (recycle && result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * 顺时针旋转 degrees 度
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees, boolean recycle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The result covers the rotated bounds, e.g. a 100x50 bitmap turned 90 degrees becomes
        // 50x100; at 0 degrees it may be the same object.
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (recycle && result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    public static Bitmap decodeBase64ToBitmap(String base64) {
        // Expects bare Base64 in the DEFAULT alphabet, so a "data:" prefix is not removed;
        // decodeByteArray gives null when the bytes are not an image.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
