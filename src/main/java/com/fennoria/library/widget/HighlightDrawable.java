/*
 * Wraps one drawable in a single-layer LayerDrawable that reacts to view state. When enabled and
 * pressed it applies a light-grey lighting filter; when disabled it drops the filter and draws at
 * alpha 120 of 255; otherwise it restores full alpha. isStateful returns true so that state
 * changes reach onStateChange.
 */
package com.fennoria.library.widget;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class HighlightDrawable extends LayerDrawable {
    private int disabledAlpha = 120;
    private int enabledAlpha= 255;
    /**
     * A LightingColorFilter multiplies each channel by the matching channel of Color.LTGRAY and
     * adds 1, which darkens the wrapped drawable while pressed.
     */
    ColorFilter pressedFilter = new LightingColorFilter(Color.LTGRAY, 1);

    public HighlightDrawable(Drawable d) {
        super(new Drawable[]{d});
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean enabled = false;
        boolean pressed = false;

        for (int state : states) {
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            } else if (state == android.R.attr.state_pressed) {
                pressed = true;
            }
        }
        // state changed
        mutate();
        if (enabled && pressed) {
            setColorFilter(pressedFilter);
        } else if (!enabled){
            setColorFilter(null);
            setAlpha(disabledAlpha);
        } else {
            setColorFilter(null);
            setAlpha(enabledAlpha);
        }
        invalidateSelf();
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
