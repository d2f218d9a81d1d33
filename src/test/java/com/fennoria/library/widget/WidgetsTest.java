/*
 * Builds each dialog and drawable widget of the library on an activity from the host, then checks
 * defaults, texts and the effect of clicks. Dialogs come from their Builders, get callbacks that
 * append to the calls list, are shown, and are read back by view id. FlatButton is given a
 * Robolectric attribute set and completed with onFinishInflate. HighlightDrawable is driven only
 * through setState.
 */
package com.fennoria.library.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennoria.host.Host;
import com.fennoria.host.HostRunner;
import com.fennoria.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

@RunWith(HostRunner.class)
public class WidgetsTest {
    private Activity activity;
    /**
     * Callback invocations in order, so a test checks both which callbacks ran and their sequence;
     * JUnit gives each test a new instance, so it starts empty.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Host.open().activity();
    }

    /**
     * Text of a TextView found by id inside the dialog's content.
     */
    private static String text(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void singleDialogFallsBackToTipsAndConfirm() {
        // Only the content is set, so the title and button text fall back to built-in strings.
        SingleDialog d = new SingleDialog.Builder(activity).setContent("内容").build();
        d.setCallback(() -> calls.add("ok"));
        d.show();
        assertEquals("提示", text(d, R.id.ds_title));
        assertEquals("内容", text(d, R.id.ds_content));
        assertEquals("确定", text(d, R.id.ds_button));
        // One button click both runs the callback and dismisses the dialog.
        d.findViewById(R.id.ds_button).performClick();
        assertEquals(List.of("ok"), calls);
        assertFalse(d.isShowing());

        // No callback is set on this dialog, and its button still dismisses it.
        SingleDialog named = new SingleDialog.Builder(activity).setTitle("标题").setButtonText("知道了").build();
        named.show();
        assertEquals("标题", text(named, R.id.ds_title));
        assertEquals("知道了", text(named, R.id.ds_button));
        named.findViewById(R.id.ds_button).performClick();
        assertFalse(named.isShowing());
    }

    @Test
    public void confirmDialogFallsBackAndFiresEachButton() {
        ConfirmDialog d = new ConfirmDialog.Builder(activity).setContent("确认吗").build();
        d.setNegativeCallback(() -> calls.add("cancel"));
        d.setPositiveCallback(() -> calls.add("confirm"));
        d.show();
        assertEquals("温馨提示", text(d, R.id.dc_title));
        assertEquals("确认吗", text(d, R.id.dc_content));
        assertEquals("取消", text(d, R.id.dc_negative));
        assertEquals("确定", text(d, R.id.dc_positive));
        // Each button dismisses, so the dialog is shown again before the positive click. The list
        // then proves each button fired only its own callback, in click order.
        d.findViewById(R.id.dc_negative).performClick();
        assertFalse(d.isShowing());
        d.show();
        d.findViewById(R.id.dc_positive).performClick();
        assertEquals(List.of("cancel", "confirm"), calls);

        // Custom title and button texts replace every fallback.
        ConfirmDialog named = new ConfirmDialog.Builder(activity).setTitle("T").setNegativeText("否").setPositiveText("是").build();
        named.show();
        assertEquals("T", text(named, R.id.dc_title));
        assertEquals("否", text(named, R.id.dc_negative));
        assertEquals("是", text(named, R.id.dc_positive));
    }

    @Test
    public void actionSheetReportsItemOrMinusOneOnCancel() {
        String[] items = {"密码登录", "验证码登录"};
        ActionSheetDialog d = new ActionSheetDialog.Builder(activity).setItems(items).build();
        // The callback receives the row index and the item text.
        d.setCallback((i, item) -> calls.add(i + ":" + item));
        d.show();
        assertEquals("取消", text(d, R.id.sheet_button));
        ViewGroup rows = d.findViewById(R.id.sheet_content);
        assertEquals(2, rows.getChildCount());
        assertEquals("验证码登录", ((TextView) rows.getChildAt(1).findViewById(R.id.sheet_menu_item)).getText().toString());
        // The divider shows under every row but the last: row 0 VISIBLE, row 1 INVISIBLE, which
        // keeps its space.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.sheet_menu_line).getVisibility());
        assertEquals(View.INVISIBLE, rows.getChildAt(1).findViewById(R.id.sheet_menu_line).getVisibility());
        // Clicking row 1 reports 1 and its text, and dismisses the sheet.
        rows.getChildAt(1).performClick();
        assertFalse(d.isShowing());

        ActionSheetDialog other = new ActionSheetDialog.Builder(activity).setItems(items).setCancelText("关闭").build();
        other.setCallback((i, item) -> calls.add(i + ":" + item));
        other.show();
        shadowOf(Looper.getMainLooper()).idle(); // attached to its window, so dismiss detaches it
        assertEquals("关闭", text(other, R.id.sheet_button));
        // Cancel reports index -1 with a null item, giving the entry "-1:null".
        other.findViewById(R.id.sheet_button).performClick();
        assertFalse(other.isShowing());
        assertEquals(List.of("1:验证码登录", "-1:null"), calls);
        // Showing the same sheet again must not add the rows a second time.
        other.show();
        assertEquals(2, ((ViewGroup) other.findViewById(R.id.sheet_content)).getChildCount());

        // A sheet with no items cannot be built.
        assertThrows(IllegalArgumentException.class, () -> new ActionSheetDialog.Builder(activity).build());
    }

    /**
     * Paint colour of one layer of the LayerDrawable background; the asserts show layer 0 is the
     * shadow and layer 1 the button face.
     */
    private static int fill(FlatButton b, int layer) {
        return ((ShapeDrawable) ((LayerDrawable) b.getBackground()).getDrawable(layer)).getPaint().getColor();
    }

    @Test
    public void flatButtonTakesItsXmlAttributes() {
        FlatButton b = new FlatButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fb_buttonColor, "#FF0000")
                .addAttribute(R.attr.fb_shadowColor, "#0000FF")
                .addAttribute(R.attr.fb_shadowEnabled, "true")
                .addAttribute(R.attr.fb_shadowHeight, "4px")
                .addAttribute(R.attr.fb_cornerRadius, "9px")
                .build());
        // The button is constructed directly rather than inflated, so onFinishInflate is called by
        // hand before the background is read.
        b.onFinishInflate();
        // Colour strings come back as opaque ARGB ints, and px sizes as whole pixels: "4px" gives
        // 4, "9px" gives 9.
        assertEquals(0xFFFF0000, b.getButtonColor());
        assertEquals(0xFF0000FF, b.getShadowColor());
        assertTrue(b.isShadowEnabled());
        assertEquals(4, b.getShadowHeight());
        assertEquals(9, b.getCornerRadius());
        assertEquals(0xFFFF0000, fill(b, 1));
        assertEquals(0xFF0000FF, fill(b, 0));
        // The bottom padding equals the shadow height, 4.
        assertEquals(4, b.getPaddingBottom());
        // Disabling and re-enabling must leave the shadow colour and the shadow layer unchanged.
        b.setEnabled(false);
        b.setEnabled(true);
        assertEquals(0xFF0000FF, b.getShadowColor());
        assertEquals(0xFF0000FF, fill(b, 0));

        // No fb_shadowColor: the shadow is the button colour 20% darker; no shadow means no height.
        FlatButton plain = new FlatButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fb_buttonColor, "#FF0000")
                .addAttribute(R.attr.fb_shadowHeight, "4px")
                .build());
        plain.onFinishInflate();
        // Red 0xFF × 0.8 = 204 = 0xCC, while green and blue stay 0. The height of 4 is dropped
        // because the shadow is off.
        assertEquals(0xFFCC0000, plain.getShadowColor());
        assertEquals(0, plain.getShadowHeight());
        assertEquals(0xFFFF0000, fill(plain, 1));

        // No fb_buttonColor: the default colour is opaque.
        FlatButton bare = new FlatButton(activity, Robolectric.buildAttributeSet().build());
        bare.onFinishInflate();
        // Only the alpha is fixed for the default colour, 0xFF.
        assertEquals(0xFF, Color.alpha(fill(bare, 1)));
    }

    @Test
    public void highlightDrawableDarkensWhenPressedAndFadesWhenDisabled() {
        HighlightDrawable d = new HighlightDrawable(new ShapeDrawable());
        d.setState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed});
        // mutate() inside onStateChange gives the layer its own copy of the drawable
        ShapeDrawable inner = (ShapeDrawable) d.getDrawable(0);
        // Enabled and pressed together put a colour filter on the layer's paint.
        assertNotNull(inner.getPaint().getColorFilter());
        // An empty state set is neither enabled nor pressed, so the filter is cleared and the
        // alpha drops to 120 of 255.
        d.setState(new int[0]);
        assertNull(inner.getPaint().getColorFilter());
        assertEquals(120, inner.getAlpha());
        // Enabled alone restores full alpha, 255.
        d.setState(new int[]{android.R.attr.state_enabled});
        assertEquals(255, inner.getAlpha());
    }
}
