/*
 * Measures and draws two liveness views with native graphics so real pixels can be read.
 * AutoRatioImageView is built from ratio and prefer attributes and measured with exact specs to
 * see which side it derives. CircleProgressBar is measured, laid out, given progress, drawn onto a
 * bitmap, and two pixels are sampled.
 */
package com.fennoria.liveness.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;

import com.fennoria.host.Host;
import com.fennoria.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivenessViewsTest {

    /**
     * Each test instance opens its own host activity as the views' context.
     */
    private final Activity activity = Host.open().activity();

    private AutoRatioImageView ratioView(String ratio, String prefer) {
        return new AutoRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(com.fennoria.liveness.R.attr.ratio, ratio)
                .addAttribute(com.fennoria.liveness.R.attr.prefer, prefer).build());
    }

    @Test
    public void autoRatioImageViewDerivesTheOtherSideFromItsRatio() {
        int exactly400 = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);

        // With prefer width, the 400 width is kept and the height becomes 400 × 0.75 = 300,
        // overriding the exact 400 height spec.
        AutoRatioImageView byWidth = ratioView("0.75", "width");
        byWidth.measure(exactly400, exactly400);
        assertEquals(300, byWidth.getMeasuredHeight());

        // With prefer height, the 300 height is kept and the width becomes 300 / 0.75 = 400.
        AutoRatioImageView byHeight = ratioView("0.75", "height");
        byHeight.measure(exactly300, exactly300);
        assertEquals(400, byHeight.getMeasuredWidth());
    }

    @Test
    public void circleProgressBarIsSquareAndSweepsFromTwelveOClock() {
        CircleProgressBar bar = new CircleProgressBar(activity, null);
        // An unspecified pass comes first, then an exact 380 × 500 pass; the result is still
        // square at 380, so the 500 height is not honoured.
        bar.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        bar.measure(MeasureSpec.makeMeasureSpec(380, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY));
        assertEquals(380, bar.getMeasuredWidth());
        assertEquals(380, bar.getMeasuredHeight());
        bar.layout(0, 0, 380, 380);

        // At 25 the arc covers a quarter turn starting at 12 o'clock.
        bar.setProgress(25);
        Bitmap shot = Bitmap.createBitmap(380, 380, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(shot));
        // radius 150, stroke 40, centre (190, 190): 12 o'clock lies in the arc, 9 o'clock does not
        assertEquals(0xff00bee2, shot.getPixel(190, 40));
        // The 9 o'clock sample, at the same 150 px distance from the centre, is opaque black
        // rather than the arc colour.
        assertEquals(0xff000000, shot.getPixel(40, 190));
    }
}
