/*
 * Sizes the image so one side comes from the measure spec and the other follows a height-to-width
 * ratio. The ratio is fixed from XML, or else taken from the drawable's own proportions. The
 * two-argument constructor reads ratio and prefer from attributes, and onMeasure applies them on
 * every measure pass.
 */
package com.fennoria.liveness.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fennoria.liveness.R;

public class AutoRatioImageView extends ImageView {

    /**
     * Height divided by width; any negative value means no fixed ratio. For example, 0.5 with
     * width 400 gives height 200.
     */
    private float ratio = -1f;
    //0:宽度参考
    //1：高度参考
    private int prefer = 0;

    public AutoRatioImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Without a ratio or a drawable, normal ImageView measuring applies.
        if (ratio < 0) {
            if (getDrawable() == null) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                int w = getDrawable().getIntrinsicWidth();
                int h = getDrawable().getIntrinsicHeight();
                if (prefer == 0) {
                    // Width 300 with a 640x480 drawable gives height 300*480/640 = 225, rounded
                    // down by integer division.
                    setMeasuredDimension(widthSize, widthSize * h / w);
                } else {
                    setMeasuredDimension(heightSize * w / h, heightSize);
                }
            }
        } else {
            // Any prefer other than 0 makes height the reference.
            if (prefer == 0) {
                setMeasuredDimension(widthSize, (int) (widthSize * ratio));
            } else {
                // Height is divided by the ratio, so height 200 at ratio 0.5 gives width 400.
                setMeasuredDimension((int) (heightSize/ratio), heightSize);
            }
        }

    }



    public AutoRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AutoRatioImageView);
        if (styledAttributes != null){
            ratio = styledAttributes.getFloat(R.styleable.AutoRatioImageView_ratio, -1f);
            prefer = styledAttributes.getInt(R.styleable.AutoRatioImageView_prefer, 0);
            styledAttributes.recycle();
        }

    }

    public AutoRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
