/*
 * Reserves a strip of lineHeight dp below each RecyclerView row and, unless the colour is white,
 * paints that strip as a divider. The colour is fixed at construction. A Paint exists only for
 * non-white colours, and onDraw draws nothing without it, so a white decoration only adds spacing.
 */
package com.garnoren.cbiIntbank.scanpdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fennoria.library.utils.AppUtil;

public class LineDecoration extends RecyclerView.ItemDecoration {

    private final Context context;
    // 线条高度，默认是10dp 支持小数
    private float lineHeight = 10f;
    // 线条颜色，默认是白色
    private int lineColor = Color.WHITE;

    // 画笔，绘制线条
    private Paint paint = null;

    public LineDecoration(Context context, float lineHeight) {
        // The two-argument form defaults to a light grey, so callers get a visible divider without
        // passing a colour.
        this(context,lineHeight,Color.parseColor("#EBEBEB"));
    }

    public LineDecoration(Context context, float lineHeight, int lineColor) {
        super();
        this.context = context;
        this.lineHeight = lineHeight;
        this.lineColor = lineColor;

        // 设置默认画笔
        if (lineColor != Color.WHITE) {
            // With white the paint stays null, which onDraw reads as "space only, draw nothing".
            paint = new Paint();
            paint.setColor(lineColor);
            paint.setAntiAlias(true);
        }
    }

    /**
     * Only the bottom offset is set, converted from dp to pixels, and it is set for every row
     * including the last, so the gap is reserved even below the last row, where no line is drawn.
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // 设置Rect四边的间距，使用
        outRect.set(0, 0, 0, AppUtil.dip2px(context, lineHeight));
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (lineColor == Color.WHITE || paint == null) {
            return;
        }

        int childCount = parent.getChildCount();
        int left;
        int right;
        View child;
        int top;
        float bottom;

        // The horizontal extent honours the RecyclerView's own padding, so lines match the content
        // area rather than the full width.
        left = parent.getPaddingLeft();
        right = parent.getWidth() - parent.getPaddingRight();

        // The loop stops at childCount - 1, so the last visible child gets no line. Each line runs
        // from the child's bottom down by lineHeight converted to pixels.
        for (int i = 0; i < childCount - 1; i++) {
            child = parent.getChildAt(i);
            top = child.getBottom();
            bottom = top + AppUtil.dip2px(context, lineHeight);
            // 这里手动绘制Divider
            c.drawRect(left, top, right, bottom, paint);
        }
    }
}
