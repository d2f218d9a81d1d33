package com.fennoria.liveness.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a full black ring with a progress arc over it in the same circle.
 */
public class CircleProgressBar extends View {

    private int max = 100;
    private int progress = 100;
    private int strokeWidth = 20;
    private int radius = 75;
    private Paint paint = new Paint();
    private RectF arcBounds;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        arcBounds = new RectF();
    }


    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        // The centre sits at radius + strokeWidth from the top-left, the same square that
        // arcBounds uses below.
        canvas.drawCircle(radius + strokeWidth, radius + strokeWidth, radius, paint);

        paint.setColor(0xff00bee2);
        arcBounds.set(strokeWidth, strokeWidth, strokeWidth + radius * 2, strokeWidth + radius * 2);
        // The arc starts at 12 o'clock. The float cast avoids integer division, so 25 of 100
        // sweeps 90 degrees.
        canvas.drawArc(arcBounds, -90f, (float) progress / max * 360f, false, paint);
        // Colour, width and style are set again on every draw, so clearing the paint here leaves
        // nothing stale; anti-aliasing is turned back on.
        paint.reset();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int minSize = width > height ? height : width;
        int radiusAndStroke = radius + strokeWidth;
        int size = minSize / 2;
        // Scales radius and stroke so their sum fills half the smaller side. Side 380 turns 75+20
        // into 150+40. The fields are overwritten, so a later pass scales from the previous
        // result; a zero side leaves them as they are.
        if (size > 0) {
            strokeWidth = strokeWidth * size / radiusAndStroke;
            radius = radius * size / radiusAndStroke;
        }
        // Always square, using the smaller of the two spec sizes.
        setMeasuredDimension(minSize, minSize);
    }


    public void setMax(int max) {
        this.max = max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
