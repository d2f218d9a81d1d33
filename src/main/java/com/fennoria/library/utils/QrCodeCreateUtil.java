/*
 * Encodes text into a square QR bitmap with ZXing, painting each matrix cell black or white one
 * pixel at a time. createQrCodeWithLogo builds on createQrCode and paints a scaled logo straight
 * onto the returned bitmap. It relies on the high error-correction level to keep the code readable
 * under the covered centre.
 */
package com.fennoria.library.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * 生成二维码图片
 */
public class QrCodeCreateUtil {

    private QrCodeCreateUtil() {
    }

    /**
     * size x size 的二维码，编码失败返回 null
     */
    public static Bitmap createQrCode(String content, int size) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // 高纠错级别，中间盖上 logo 后仍可识别
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // A one-module quiet zone keeps the code large inside the requested size.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            // The matrix is requested at size by size, so each matrix entry maps to one pixel,
            // stored row by row at index y * size + x.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (WriterException e) {
            LLog.logException(e);
            return null;
        }
    }

    /**
     * 中间带 logo 的二维码，logo 等比缩放到不超过边长的 1/5 并居中；logo 不会被回收
     */
    public static Bitmap createQrCodeWithLogo(String content, int size, Bitmap logo) {
        Bitmap qr = createQrCode(content, size);
        // With no logo the plain code is returned unchanged. A failed encoding stays null.
        if (qr == null || logo == null) {
            return qr;
        }
        // The scale maps the logo's longer side to size / 5. For example, size 500 and a 200x100
        // logo give a scale of 0.5, so the logo is drawn at 100x50 with left 200 and top 225.
        float scale = size / 5f / Math.max(logo.getWidth(), logo.getHeight());
        int w = Math.round(logo.getWidth() * scale);
        int h = Math.round(logo.getHeight() * scale);
        int left = (size - w) / 2;
        int top = (size - h) / 2;
        new Canvas(qr).drawBitmap(logo, null, new Rect(left, top, left + w, top + h), null);
        return qr;
    }
}
