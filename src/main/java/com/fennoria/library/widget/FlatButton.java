/*
 * A Button that paints itself with two rounded-rectangle layers, a fill over a shadow, built in a
 * normal and a pressed variant. Each constructor sets defaults with init, registers the button as
 * its own touch listener, and (except the context-only one) reads XML attributes and padding.
 * onFinishInflate and every setter call updateColors, which derives the shadow colour, rebuilds
 * both drawables and applies padding with shadowHeight added. onTouch switches between the two
 * drawables and changes the bottom padding so the label moves with the press. A transparent button
 * colour skips this work in both updateColors and onTouch.
 */
package com.fennoria.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.fennoria.library.R;

/**
 * 扁平Button
 */
public class FlatButton extends Button implements View.OnTouchListener {
    /**
     * Becomes true once a shadow colour comes from XML or setShadowColor; from then on
     * updateColors keeps shadowColor instead of deriving it.
     */
    boolean shadowColorSet = false;

    private boolean shadowEnabled = false;
    /**
     * Base padding from XML or applyPadding, kept apart from the shadow because setPadding is
     * always given base plus shadowHeight.
     */
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private int buttonColor, shadowColor, shadowHeight, cornerRadius;

    // colors and corner radius
    int defaultButtonColor = -12669461;
    /**
     * Defaults used by init and as fallbacks when attributes are read. Colours are packed ARGB
     * ints written as signed values, and shadow height and corner radius are in pixels.
     */
    int defaultShadowColor = -13331512;
    int defaultShadowHeight = 0;
    int defaultCornerRadius = 6;

    /**
     * Built by updateColors and switched by onTouch. Both are null until the first updateColors,
     * and applyBackground ignores null.
     */
    private Drawable normalBackground, pressedBackground;

    /**
     * Layer 0 is the shadow and layer 1 the fill drawn over it. The fill is always inset from the
     * bottom by shadowHeight. Example, a 40px-high button with shadowHeight 4 and the shadow
     * enabled: the fill covers the top 36px and the shadow covers all 40, leaving a 4px band at
     * the bottom.
     */
    private LayerDrawable createBackground(int cornerRadius, int fillColor,
                                           int shadowColor) {
        float r = cornerRadius;
        // RoundRectShape takes eight values, an x and a y radius for each of the four corners, so
        // all corners get the same radius.
        float[] outerRadius = new float[]{r, r, r, r, r, r, r, r};

        // front
        RoundRectShape roundRectShape = new RoundRectShape(outerRadius, null,
                null);
        ShapeDrawable s = new ShapeDrawable(roundRectShape);
        s.getPaint().setColor(fillColor);

        // back
        RoundRectShape roundRectShapeBack = new RoundRectShape(outerRadius,
                null, null);
        ShapeDrawable b = new ShapeDrawable(roundRectShapeBack);
        b.getPaint().setColor(shadowColor);

        Drawable[] layers = new Drawable[2];
        layers[1] = s;
        layers[0] = b;

        LayerDrawable draw = new LayerDrawable(layers);

        // The pressed shadow drawable passes a transparent fill, so its shadow layer is inset from
        // the top instead. With shadowHeight 4, the button colour then shows from y=4 to the
        // bottom, so the face appears shifted down by the shadow height.
        if (shadowEnabled && fillColor != Color.TRANSPARENT)
            draw.setLayerInset(0, 0, 0, 0, 0);
        else
            draw.setLayerInset(0, 0, this.shadowHeight, 0, 0);

        // inset front fill
        draw.setLayerInset(1, 0, 0, 0, shadowHeight);

        return draw;
    }

    /**
     * Runs before readAttributes, so XML values override these defaults.
     */
    private void init() {
        shadowEnabled = false; // dont show by default
        this.setAllCaps(false);

        this.buttonColor = defaultButtonColor;
        this.shadowColor = defaultShadowColor;
        this.shadowHeight = defaultShadowHeight;
        this.cornerRadius = defaultCornerRadius;
    }

    /**
     * Walks only the attributes actually present (getIndexCount), so absent ones keep their init
     * defaults, and dimensions are converted to pixels. Padding is then read from two separate
     * framework attribute arrays; any side that is absent reads as 0.
     */
    private void readAttributes(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.FlatButton);

        if (a == null)
            return;

        // first check custom attributes
        for (int i = 0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);

            if (attr == R.styleable.FlatButton_fb_shadowEnabled)
                shadowEnabled = a.getBoolean(attr, false);
            else if (attr == R.styleable.FlatButton_fb_buttonColor)
                buttonColor = a.getColor(attr, defaultButtonColor);
            else if (attr == R.styleable.FlatButton_fb_shadowColor) {
                shadowColor = a.getColor(attr, defaultShadowColor);
                this.shadowColorSet = true;
            } else if (attr == R.styleable.FlatButton_fb_shadowHeight)
                shadowHeight = a.getDimensionPixelSize(attr, defaultShadowHeight);
            else if (attr == R.styleable.FlatButton_fb_cornerRadius)
                this.cornerRadius = a.getDimensionPixelSize(attr, defaultCornerRadius);
        }

        // Returns the TypedArray to the framework; it must not be read afterwards, which is why a
        // fresh one is obtained for padding.
        a.recycle();

        // try to get left+right padding
        a = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.paddingLeft, android.R.attr.paddingRight});
        if (a == null)
            return;

        this.paddingLeft = a.getDimensionPixelSize(0, 0);
        this.paddingRight = a.getDimensionPixelSize(1, 0);
        a.recycle();

        // now try to get top+bottom
        a = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.paddingTop, android.R.attr.paddingBottom});
        if (a == null)
            return;

        paddingTop = a.getDimensionPixelSize(0, 0);
        paddingBottom = a.getDimensionPixelSize(1, 0);
        a.recycle();
    }

    // properly set the drawable based on verison (compatibility)
    private void applyBackground(Drawable drawable) {
        // A null drawable leaves the current background as it is. API 16 and later use
        // setBackground; older versions use the deprecated setBackgroundDrawable.
        if (drawable == null)
            return;

        if (Build.VERSION.SDK_INT >= 16)
            setBackground(drawable);
        else
            {
            //noinspection deprecation
            setBackgroundDrawable(drawable);
        }
    }


    public boolean isShadowEnabled() {
        return shadowEnabled;
    }

    /**
     * Returns at once for a transparent button colour, leaving the current background and padding
     * unchanged. Enabled with a shadow: normal is button colour over shadow colour, and pressed is
     * a transparent fill over a button-colour shadow. Enabled without a shadow: shadowHeight is
     * forced to 0, and pressed draws the shadow colour as the fill. Disabled: both drawables use a
     * desaturated colour.
     */
    public void updateColors() {
        if (this.buttonColor == Color.TRANSPARENT)
            return;

        // check alpha
        int alpha = Color.alpha(buttonColor);

        // create darker shadow color if we didnt get explicity color
        float[] hsv = new float[3];
        Color.colorToHSV(this.buttonColor, hsv);
        // Darkens by scaling HSV value while keeping hue, saturation and alpha; for example, a
        // value of 1.0 becomes 0.8.
        hsv[2] *= 0.8f; // value component

        if (!this.shadowColorSet)
            this.shadowColor = Color.HSVToColor(alpha, hsv);

        // create background (drawable)
        if (this.isEnabled()) // enabled
        {
            // Uses the shadow layout only while the button is enabled; the disabled branch below
            // ignores shadowEnabled.
            if (this.shadowEnabled) {
                this.pressedBackground = createBackground(cornerRadius,
                        Color.TRANSPARENT, buttonColor);
                this.normalBackground = createBackground(cornerRadius,
                        buttonColor, shadowColor);
            } else // shadow not enabled
            {
                // reset for non shadow button
                this.shadowHeight = 0;
                // shadowHeight is now 0, so neither drawable has insets, and the pressed look is
                // only the darker shadow colour filling the whole button.
                this.pressedBackground = createBackground(cornerRadius,
                        this.shadowColor, Color.TRANSPARENT);
                normalBackground = createBackground(cornerRadius,
                        this.buttonColor, Color.TRANSPARENT);
            }
        } else {
            // lower the saturation for the disabled color
            Color.colorToHSV(buttonColor, hsv);
            // hsv was recomputed from buttonColor just above, so the earlier 0.8 value scaling is
            // undone and only saturation drops; for example, 0.8 becomes 0.2.
            hsv[1] *= 0.25f;
            int disabledColor = Color.HSVToColor(alpha, hsv);

            // An explicit shadow colour is kept for when the button is enabled again.
            if (!this.shadowColorSet)
                this.shadowColor = disabledColor;

            this.pressedBackground = createBackground(cornerRadius,
                    disabledColor, Color.TRANSPARENT);
            normalBackground = createBackground(cornerRadius, disabledColor,
                    Color.TRANSPARENT);
        }

        // The resting look is normalBackground; onTouch swaps in pressedBackground while held. Top
        // and bottom padding each get shadowHeight added.
        applyBackground(normalBackground);
        setPadding(paddingLeft, (paddingTop + this.shadowHeight),
                paddingRight, (paddingBottom + this.shadowHeight));
    }

    /**
     * Stores base padding, which updateColors then applies with shadowHeight added to top and
     * bottom. With a transparent button colour, updateColors returns early and the padding is not
     * applied.
     */
    public void applyPadding(int l, int t, int r, int b) {
        this.paddingLeft = l;
        this.paddingRight = r;
        this.paddingTop = t;
        this.paddingBottom = b;

        this.updateColors();
    }

    public int getButtonColor() {
        return buttonColor;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Overrides TextView's text-shadow colour getter, so getShadowColor on this view returns the
     * button's shadow colour.
     */
    @Override
    public int getShadowColor() {
        return shadowColor;
    }

    public int getShadowHeight() {
        return shadowHeight;
    }

    /**
     * Buttons inflated from XML get their first drawables here, after readAttributes has stored
     * the XML values.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.updateColors();
    }

    // constructor
    public FlatButton(Context context) {
        super(context);

        this.init();
        this.setOnTouchListener(this);
    }

    public FlatButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.init();
        this.readAttributes(context, attrs);
        this.setOnTouchListener(this);
    }

    public FlatButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.init();
        this.readAttributes(context, attrs);
        this.setOnTouchListener(this);
    }

    /**
     * Always returns false, so the event still reaches the Button's own handling and clicks keep
     * working. Example with base padding 8/8 and shadowHeight 4: at rest top/bottom are 12/12;
     * while pressed they are 12/8, so the label drops by 4.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (this.buttonColor == Color.TRANSPARENT)
                    return false;

                // Removing shadowHeight from the bottom padding only moves the label down along
                // with the pressed drawable's shifted face.
                applyBackground(pressedBackground);
                setPadding(this.paddingLeft, (this.paddingTop + this.shadowHeight),
                        this.paddingRight, this.paddingBottom);
                break;
            }
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (this.buttonColor == Color.TRANSPARENT)
                    return false;

                applyBackground(normalBackground);
                setPadding(paddingLeft, (paddingTop + this.shadowHeight),
                        paddingRight, (paddingBottom + this.shadowHeight));
                break;
            }
            // Restores the resting look once the finger is more than three shadow heights away
            // from the visible rect vertically. Example with height 40 and shadowHeight 4: at y=50
            // the tested points are 62 and 38, and 38 is inside, so the button stays pressed; at
            // y=55 both 67 and 43 are outside, so it resets.
            case MotionEvent.ACTION_MOVE: {
                if (this.buttonColor == Color.TRANSPARENT)
                    return false;

                // getLocalVisibleRect gives the visible area in the view's own coordinates, the
                // same space as event.getX and event.getY.
                Rect r = new Rect();
                view.getLocalVisibleRect(r);
                // give a little more padding
                if (!r.contains((int) event.getX(), (int) event.getY()
                        + this.shadowHeight * 3)
                        && !r.contains((int) event.getX(), (int) event.getY()
                        - this.shadowHeight * 3)) {

                    applyBackground(normalBackground);
                    setPadding(paddingLeft, (paddingTop + this.shadowHeight),
                            paddingRight, (paddingBottom + this.shadowHeight));
                }
            }
            default:
                break;
        }

        return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Sets the background of the button.
     *
     * @param drawable the background drawable
     */
    @SuppressWarnings("deprecation")
    public void setButtonBackground(Drawable drawable) {
        // The drawable is not stored, so the next updateColors or touch puts back normalBackground
        // or pressedBackground.
        if (android.os.Build.VERSION.SDK_INT >= 16)
            this.setBackground(drawable);
        else
            this.setBackgroundDrawable(drawable);
    }

    /**
     * Sets the button color.
     *
     * @param buttonColor
     */
    public void setButtonColor(int buttonColor) {
        // Setting Color.TRANSPARENT makes updateColors return early, so the old drawables stay on
        // screen and onTouch stops switching them.
        this.buttonColor = buttonColor;
        this.updateColors();
    }

    /**
     * Set the corner radius of the button.
     *
     * @param cornerRadius
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        this.updateColors();
    }

    /**
     * Sets the button to enabled or disabled state.
     *
     * @param enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Rebuilds the drawables because the disabled state uses a desaturated colour.
        super.setEnabled(enabled);
        this.updateColors();
    }

    /**
     * Sets the shadow color; it is no longer derived from the button color.
     *
     * @param shadowColor
     */
    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        this.shadowColorSet = true;

        this.updateColors();
    }

    /**
     * Sets whether shadow is enabled. The shadow height is reset to 0.
     *
     * @param shadowEnabled
     */
    public void setShadowEnabled(boolean shadowEnabled) {
        // setShadowHeight(0) already rebuilds the drawables once, so this rebuilds twice. To get a
        // visible shadow, setShadowHeight must be called after this.
        this.shadowEnabled = shadowEnabled;
        this.setShadowHeight(0);
        this.updateColors();
    }

    /**
     * Set the shadow height.
     *
     * @param shadowHeight in pixels
     */
    public void setShadowHeight(int shadowHeight) {
        // While the button is enabled and the shadow is off, updateColors sets shadowHeight back
        // to 0 at once, so a non-zero height stays only when the shadow is enabled.
        this.shadowHeight = shadowHeight;
        this.updateColors();
    }
}
