/*
 * Shows a bottom-anchored menu of text rows above a cancel button. Builder supplies the texts,
 * requires a non-null items array, and uses the cancel string resource when no cancel text is
 * given. onCreate sets up the window, wires the cancel button and fills itemContainer through
 * buildItems; onStart fills it again and onDetachedFromWindow empties it. Tapping a row reports
 * its index and text to the ActionCallback, tapping cancel reports -1 and null, and either path
 * then dismisses the dialog.
 */
package com.fennoria.library.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennoria.library.R;
import com.fennoria.library.utils.ViewHelper;

/**
 * 底部弹出菜单
 */
public class ActionSheetDialog extends Dialog {
    /**
     * Created from the builder's context in the constructor and reused for every row that
     * buildItems inflates.
     */
    private LayoutInflater inflater;
    private LinearLayout itemContainer;
    private ActionCallback callback;

    private String cancelText;
    private String[] items;

    /**
     * Clears the container first, so the calls from both onCreate and onStart never leave
     * duplicate rows. Example: items {"A","B","C"} gives three rows, and only the row for C has
     * its divider hidden. An empty array adds no rows.
     */
    private void buildItems() {
        itemContainer.removeAllViews();
        int length = items.length;
        for (int i = 0; i < length; i++) {
            View root = inflater.inflate(R.layout.item_sheet_layout, itemContainer, false);
            TextView tv = root.findViewById(R.id.sheet_menu_item);
            tv.setText(items[i]);
            if (i == length - 1) {
                ViewHelper.setInvisible(root.findViewById(R.id.sheet_menu_line));
            }
            // A final copy of the loop counter, so each click lambda keeps its own row position
            // rather than the final counter value.
            final int index = i;
            root.setOnClickListener((view) -> onItemClick(index, view));
            itemContainer.addView(root);
        }
    }

    /**
     * The index always comes from the loop in buildItems, so it is a valid position in items. The
     * callback is optional, and the dialog is dismissed either way.
     */
    private void onItemClick(int index, View view) {
        if (callback != null) {
            callback.onItemSelected(index, items[index]);
        }
        this.dismiss();
    }

    /**
     * -1 with a null item marks a cancel; row indices start at 0, so the two cases never collide
     * in the shared callback.
     */
    private void onCancelClick(View view) {
        if (callback != null) {
            callback.onItemSelected(-1, null);
        }
        this.dismiss();
    }

    public void setCallback(ActionCallback callback) {
        this.callback = callback;
    }

    public interface ActionCallback {
        void onItemSelected(int index, String item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_sheet);
        // Touching outside dismisses the dialog without reaching onItemClick or onCancelClick, so
        // no ActionCallback call is made in that case.
        setCancelable(false);
        setCanceledOnTouchOutside(true);
        // getWindow can be null, so the gravity and animation style are applied only when a window
        // exists.
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            getWindow().setWindowAnimations(R.style.ActionSheetDialog);
        }

        itemContainer = findViewById(R.id.sheet_content);

        // 取消按钮
        Button cancel = findViewById(R.id.sheet_button);
        // The constructor has already replaced an empty cancelText with the cancel string
        // resource.
        cancel.setText(cancelText);
        cancel.setOnClickListener((view) -> onCancelClick(view));

        //填充内容
        buildItems();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rows removed on detach come back when the dialog is shown again.
        buildItems();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 移除view
        if (itemContainer != null) {
            itemContainer.removeAllViews();
        }
    }

    /**
     * Collects the context, cancel text and items array. build can be called more than once, and
     * each call returns a new dialog that holds the same array reference.
     */
    public static class Builder {
        private Context context;
        private String cancelText;
        private String[] items;

        public Builder(Context context) {
            this.context = context;
        }

        public ActionSheetDialog build() {
            return new ActionSheetDialog(this);
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder setItems(String[] items) {
            this.items = items;
            return this;
        }
    }

    /**
     * Private, so dialogs are made only through Builder.build. The null check comes after super,
     * and a null items array throws IllegalArgumentException before any instance is returned.
     */
    private ActionSheetDialog(Builder builder) {
        super(builder.context, R.style.ActionSheetDialog);
        this.items = builder.items;
        this.cancelText = TextUtils.isEmpty(builder.cancelText) ? builder.context.getString(R.string.cancel) : builder.cancelText;
        this.inflater = LayoutInflater.from(builder.context);

        if (items == null) {
            throw new IllegalArgumentException("illegal arg, required not null.");
        }
    }
}
