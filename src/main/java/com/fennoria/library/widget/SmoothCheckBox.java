/*
 * Circular checkable view. A click toggles the checked flag, and setChecked redraws and notifies
 * the listener only when the value actually changes. onDraw paints either an outlined ring in the
 * unchecked colour or a filled disc in the checked colour with a white tick, all sized from the
 * shorter side of the view.
 */
package com.fennoria.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

/**
 * 圆形勾选框：点击切换选中状态
 */
public class SmoothCheckBox extends View implements Checkable {

    private static final int COLOR_CHECKED = Color.parseColor("#FB4846");
    private static final int COLOR_UNCHECKED = Color.parseColor("#DFDFDF");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tickPath = new Path();
    private boolean checked;
    private OnCheckedChangeListener listener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked);
    }

    public SmoothCheckBox(Context context) {
        this(context, null);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This listener makes the whole view the click target. A caller that sets its own
        // OnClickListener replaces it, and clicks then stop toggling.
        setOnClickListener(v -> toggle());
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        // Returning early on an unchanged value keeps repeated setChecked calls from firing the
        // listener.
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        invalidate();
        if (listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default size is 20dp, for example 60 px at density 3. resolveSize replaces it under
        // an EXACTLY spec and caps it under an AT_MOST limit.
        int size = (int) (20 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // r is half the shorter side. The stroke is r/5 wide and centred on the circle, so a
        // radius of r - r/10 puts its outer edge exactly at r and the ring is not clipped.
        float r = Math.min(w, h) / 2f;
        paint.setStrokeWidth(r / 5f);
        paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setColor(checked ? COLOR_CHECKED : COLOR_UNCHECKED);
        canvas.drawCircle(w / 2f, h / 2f, r - r / 10f, paint);
        if (checked) {
            tickPath.reset();
            // The tick goes from left of centre down to a low point, then up to the upper right.
            // For r = 30 and centre (30,30), the points are (15,30), (26.25,40) and (45,20).
            tickPath.moveTo(w / 2f - r / 2f, h / 2f);
            tickPath.lineTo(w / 2f - r / 8f, h / 2f + r / 3f);
            tickPath.lineTo(w / 2f + r / 2f, h / 2f - r / 3f);
            // The one Paint is reused, so the tick resets its style and colour here, and both are
            // set again at the start of every draw.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawPath(tickPath, paint);
        }
    }
}
