/*
 * Shows a one-button notice dialog built through Builder. The private constructor puts the tips
 * string in place of an empty title and the confirm string in place of empty button text, while
 * content is passed through as given. onCreate binds the texts, applies the cancelable flag and
 * turns off outside-touch dismissal; the button runs the optional callback and then dismisses.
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
 * 单按钮对话框
 */
public class SingleDialog extends Dialog {

    private Context context;
    private String title;
    private String content;
    private String buttonText;
    /**
     * Copied from the builder (default true) and applied in onCreate, so it overrides any earlier
     * setCancelable call on the dialog.
     */
    private boolean cancelable;
    private Callback callback;

    /**
     * The callback runs first, then the dialog is dismissed; a back-key cancel does not reach this
     * handler.
     */
    private void onButtonClick(View view) {
        if (callback != null)
            callback.onConfirm();
        this.dismiss();
    }


    public interface Callback {
        void onConfirm();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_single);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);

        TextView titleTV = findViewById(R.id.ds_title);
        TextView contentTV = findViewById(R.id.ds_content);
        Button buttonBtn = findViewById(R.id.ds_button);

        titleTV.setText(title);
        contentTV.setText(content);
        buttonBtn.setText(buttonText);

        buttonBtn.setOnClickListener((view) -> onButtonClick(view));
    }

    /**
     * cancelable starts as true; a null or empty title or button text is replaced by the
     * constructor.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String content;
        private String buttonText;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public SingleDialog build() {
            return new SingleDialog(this);
        }

        public Builder setButtonText(String buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }

    /**
     * Private, so dialogs are made only through Builder.build; uses the LoadDialog theme, and
     * context is kept for resolving the default strings.
     */
    private SingleDialog(Builder builder) {
        super(builder.context, R.style.LoadDialog);
        this.context = builder.context;
        this.title = TextUtils.isEmpty(builder.title) ? context.getString(R.string.tips) : builder.title;
        this.content = builder.content;
        this.buttonText = TextUtils.isEmpty(builder.buttonText) ? context.getString(R.string.confirm) : builder.buttonText;
        this.cancelable = builder.cancelable;
    }
}
