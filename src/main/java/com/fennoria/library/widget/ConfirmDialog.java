/*
 * Shows a two-button confirmation dialog whose texts come from Builder. The private constructor
 * puts string resources in place of an empty title, negative text or positive text, while content
 * is passed through as given. onCreate binds those strings to the layout and sends the buttons to
 * the optional NegativeCallback and PositiveCallback; each click dismisses the dialog after its
 * callback runs. Back-key cancelling follows the builder flag (default true), and touching outside
 * never dismisses.
 */
package com.fennoria.library.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fennoria.library.R;

/**
 * 确认对话框
 */
public class ConfirmDialog extends Dialog {

    /**
     * Kept only so the constructor can resolve the default strings.
     */
    private Context context;
    private String title;
    private String content;
    private String negativeText;
    private String positiveText;
    /**
     * Copied from the builder and applied in onCreate, so it overrides any setCancelable call made
     * on the dialog before its first show.
     */
    private boolean cancelable;
    private NegativeCallback negativeCallback;
    private PositiveCallback positiveCallback;

    /**
     * The callback runs before dismiss; with no callback set, the click only dismisses. A back-key
     * cancel skips both click handlers, so neither callback runs then.
     */
    private void onNegativeClick(View view) {
        if (negativeCallback != null)
            negativeCallback.onCancel();
        this.dismiss();
    }

    private void onPositiveClick(View view) {
        if (positiveCallback != null)
            positiveCallback.onConfirm();
        this.dismiss();
    }

    public void setNegativeCallback(NegativeCallback negativeCallback) {
        this.negativeCallback = negativeCallback;
    }

    public void setPositiveCallback(PositiveCallback positiveCallback) {
        this.positiveCallback = positiveCallback;
    }

    public interface NegativeCallback {
        void onCancel();
    }

    public interface PositiveCallback {
        void onConfirm();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_confirm);
        // Cancelling by back key follows the builder flag, while touches outside the dialog never
        // close it.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);

        TextView titleTV = findViewById(R.id.dc_title);
        TextView contentTV = findViewById(R.id.dc_content);
        Button negativeBtn = findViewById(R.id.dc_negative);
        Button positiveBtn = findViewById(R.id.dc_positive);

        titleTV.setText(title);
        contentTV.setText(content);
        negativeBtn.setText(negativeText);
        positiveBtn.setText(positiveText);

        negativeBtn.setOnClickListener((view) -> onNegativeClick(view));
        positiveBtn.setOnClickListener((view) -> onPositiveClick(view));
    }

    /**
     * cancelable starts as true; the text fields start as null, and the constructor replaces them
     * with defaults, except for content.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String content;
        private String negativeText;
        private String positiveText;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public ConfirmDialog build() {
            return new ConfirmDialog(this);
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }

    /**
     * Uses the LoadDialog theme. TextUtils.isEmpty treats both null and "" as empty, so
     * setTitle("") still yields the dlg_tip string; an empty content stays empty.
     */
    private ConfirmDialog(Builder builder) {
        super(builder.context, R.style.LoadDialog);
        this.context = builder.context;
        this.title = TextUtils.isEmpty(builder.title) ? context.getString(R.string.dlg_tip) : builder.title;
        this.content = builder.content;
        this.negativeText = TextUtils.isEmpty(builder.negativeText) ? context.getString(R.string.cancel) : builder.negativeText;
        this.positiveText = TextUtils.isEmpty(builder.positiveText) ? context.getString(R.string.confirm) : builder.positiveText;
        this.cancelable = builder.cancelable;
    }
}
