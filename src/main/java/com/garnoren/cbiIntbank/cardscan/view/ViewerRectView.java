/*
 * Draws the overlay that sits on top of the camera preview. On each draw it asks the CameraManager
 * for the framing rectangle and shades everything outside it. If previewBitmap is non-null, it
 * then draws that bitmap semi-transparently inside the frame. Otherwise it draws a white border
 * and a centred message below the frame. setCameraManager must be called before the first draw,
 * and the view must be measured so that viewWidth and viewHeight are filled in.
 */
package com.garnoren.cbiIntbank.cardscan.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import com.garnoren.cbiIntbank.R;
import com.garnoren.cbiIntbank.cardscan.camera.CameraManager;

/// 此View 是相机预览View 上绘制四边形的地方，返回的bitmap 在此处画出来
public final class ViewerRectView extends View {

    /**
     * Source of the framing rectangle; onDraw uses it without a null check, so it has to be set
     * first.
     */
    private CameraManager cameraManager;

    private final Paint paint;
    /**
     * When non-null, the shading switches to resultColor and the bitmap replaces both the border
     * and the message.
     */
    private Bitmap previewBitmap;

    private final int maskColor;
    private final int resultColor;

    /**
     * Alpha of 160 out of 255, applied after the shading colour is set.
     */
    private final static int bitmapAlpha = 160;
    /**
     * Cached in onMeasure; both stay 0 until the view is first measured, so the full-width bands
     * have no extent before that.
     */
    private int viewWidth;
    private int viewHeight;
    private String message = "";


    public ViewerRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Resources resources = getResources();
        maskColor=resources.getColor(R.color.mask_view);
        resultColor=resources.getColor(R.color.result_view);

    }

    @Override
    public void onDraw(Canvas canvas) {

        // Fetched on every draw, so any change to the rectangle is picked up on the next redraw.
        Rect frame = cameraManager.getFramingRect();

        // With no rectangle nothing is drawn at all, not even the shading.
        if (frame == null) {
            return;
        }

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(previewBitmap == null ? maskColor : resultColor);
        // The four bands leave the frame, including its right column and bottom row, unshaded. For
        // frame (100,200,500,450) the interior spans x 100..501 and y 200..451, because the side
        // and bottom bands start at +1.
        canvas.drawRect(0, 0, viewWidth, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, viewWidth, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, viewWidth, viewHeight, paint);


        if (previewBitmap != null) {
            // setColor also resets alpha, so this must come after it; the next draw's setColor
            // restores full opacity.
            paint.setAlpha(bitmapAlpha);
            // A null source rectangle scales the whole bitmap to fill the frame.
            canvas.drawBitmap(previewBitmap, null, frame, paint);
        } else {
            drawFrameBorder(canvas, frame);
            drawMessage(canvas, frame);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    /**
     * 四个角转角图标
     */
    private void drawCornerMarks(Canvas canvas, Rect frame) {
        // Each corner gets two bars 8px thick that reach 8px outside the frame and run 1/9 of its
        // width or height inward, using integer division. A 450px-wide frame gives 50px horizontal
        // bars.
        paint.setColor(0xFF4583FF);

        canvas.drawRect(frame.left - 8, frame.top - 8, frame.left + frame.width() / 9, frame.top, paint);
        canvas.drawRect(frame.left + frame.width() * 8 / 9, frame.top - 8, frame.right + 8, frame.top, paint);
        canvas.drawRect(frame.left - 8, frame.top - 8, frame.left, frame.top + frame.height() / 9, paint);
        canvas.drawRect(frame.left - 8, frame.top + frame.height() * 8 / 9, frame.left, frame.bottom + 8, paint);

        canvas.drawRect(frame.right, frame.top - 8, frame.right + 8, frame.top + frame.height() / 9, paint);
        canvas.drawRect(frame.right, frame.top + frame.height() * 8 / 9, frame.right + 8, frame.bottom + 8, paint);

        canvas.drawRect(frame.left - 8, frame.bottom, frame.left + frame.width() / 9, frame.bottom + 8, paint);
        canvas.drawRect(frame.left + frame.width() * 8 / 9, frame.bottom, frame.right + 8, frame.bottom + 8, paint);
    }

    private void drawFrameBorder(@NonNull Canvas canvas, @NonNull Rect frame) {
        // Each edge is 2px thick, drawn just outside the frame over the shaded bands.
        paint.setColor(Color.WHITE);

        canvas.drawRect(frame.left - 1, frame.top - 2, frame.right + 1, frame.top, paint); //左上到右上的横线（第一条）
        canvas.drawRect(frame.left - 2, frame.top - 1, frame.left, frame.bottom + 1, paint); //左上到左下的竖线（第二条）
        canvas.drawRect(frame.right, frame.top - 1, frame.right + 2, frame.bottom + 1, paint); //右上到右下的竖线（第三条）
        canvas.drawRect(frame.left - 1, frame.bottom, frame.right + 1, frame.bottom + 2, paint); //左下到右下的横线（第四条）
    }

    private void drawMessage(@NonNull Canvas canvas, @NonNull Rect frame) {
        paint.setColor(0xEBFFFFFF);

         // 12dp converted to pixels on each draw, since the shared paint's size is not kept
         // anywhere else.
         paint.setTextSize(dpToPx(getContext(), 12));
        // message is empty until setDrawMsg is called, and it is measured and drawn whenever no
        // bitmap is set.
        float strWidth = paint.measureText(message);
        // The cast applies to the difference before halving. With viewWidth 1080 and strWidth
        // 300.5, (int)779.5 = 779 and 779 >> 1 gives 389.
        int textLeft = (int) (viewWidth - strWidth) >> 1;

        // The text baseline sits 40dp below the frame's bottom edge.
        canvas.drawText(message, textLeft,
                frame.bottom + dpToPx(getContext(), 40), paint);

    }

    /**
     * 设置提供取景框的相机管理器
     */
    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    /**
     * set content to show
     */
    public void setDrawMsg(String content) {
        // Null becomes an empty string so measureText and drawText always receive a string.
        if (content == null)
            message = "";
        else
            message = content;
    }

    private static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel; at density 2.625, 12dp gives 31.5 + 0.5 = 32.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

}
