/*
 * Shows the fingerprint prompt as a dialog with an icon, a message and one button, never dismissed
 * by outside touches. Builder collects the options and the private constructor fills in defaults.
 * Views are created in onCreate, so setState needs the dialog to have been shown, while setMessage
 * does nothing before then. The success state swaps the icon and schedules its own dismissal after
 * 500 ms, which onDetachedFromWindow cancels if the window goes first.
 */
package com.garnoren.cbiIntbank.quicklogin.fingerprint;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnoren.cbiIntbank.R;

// 指纹弹窗
public class FingerDialog extends Dialog {

    /**
     * FingerActivity passes these values; any other value falls to the default colour, the same as
     * STATE_NORMAL.
     */
    static final int STATE_NORMAL = 1;
    static final int STATE_ERROR = 2;
    static final int STATE_WARNING = 3;
    static final int STATE_SUCCESS = 4;

    private Context context;
    private Drawable iconDrawable;
    private String message;
    private String buttonText;
    private boolean cancelable;

    private Callback callback;

    private ImageView iconView;
    private TextView messageView;

    /**
     * Kept in a field so the exact instance setState posts can be removed in onDetachedFromWindow.
     */
    private Runnable dismissRunnable = this::dismiss;

    /**
     * Runs the callback before dismissing; FingerActivity's callback cancels the scan.
     */
    private void onButtonClicked(View v) {
        if (callback != null) {
            callback.onConfirm();
        }

        dismiss();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_finger);
        // cancelable comes from the builder and governs the back key; outside touches never
        // dismiss regardless.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);

        iconView = findViewById(R.id.df_icon);
        iconView.setImageDrawable(iconDrawable);
        messageView = findViewById(R.id.df_msg);
        messageView.setText(message);
        Button button = findViewById(R.id.df_button);
        button.setText(buttonText);
        button.setOnClickListener(this::onButtonClicked);

        setState(STATE_NORMAL);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (messageView != null) {
            messageView.removeCallbacks(dismissRunnable);
        }
    }

    public void setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    /**
     * Requires onCreate to have run, because messageView and iconView are used without a null
     * check. ERROR and WARNING share one text colour.
     */
    public void setState(int state) {
        switch (state) {
            case STATE_ERROR:
            case STATE_WARNING:
                messageView.setTextColor(0xFFE02020);
                break;
            case STATE_SUCCESS:
                iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_fingerprint));
                messageView.setTextColor(0xFF4583FF);
                // The dismissal is posted on messageView, so removeCallbacks on the same view
                // cancels it.
                messageView.postDelayed(dismissRunnable, 500L);
                break;
            default:
                messageView.setTextColor(0xFF2E384D);
        }
    }

    private FingerDialog(Builder builder) {
        super(builder.context, R.style.LoadDialog);
        this.context = builder.context;
        // A null builder icon falls back to a default drawable, and a null or empty button text
        // falls back to the confirm string.
        this.iconDrawable = builder.icon == null ? context.getResources().getDrawable(R.drawable.icon_fingerprint2) : builder.icon;
        this.message = builder.message;
        this.buttonText = TextUtils.isEmpty(builder.buttonText) ? context.getString(R.string.confirm) : builder.buttonText;
        this.cancelable = builder.cancelable;
    }

    public static class Builder {
        private Context context;
        private Drawable icon;
        private String message;
        private String buttonText;
        /**
         * Defaults to true, so the back key dismisses the dialog unless setCancelable(false) is
         * called, as FingerActivity does.
         */
        private boolean cancelable = true;

        public Builder(Context ctx) {
            this.context = ctx;
        }

        public FingerDialog build() {
            return new FingerDialog(this);
        }

        public Builder setButtonText(String buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }
    }

    /**
     * The single hook for the button, invoked just before the dialog dismisses.
     */
    public interface Callback {
        void onConfirm();
    }

}
