/*
 * Shows the loading layout with an optional message; a null or empty message leaves the layout's
 * own text in place. Touching outside does not dismiss it, and back-key cancelling stays at the
 * dialog default.
 */
package com.fennoria.library.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.fennoria.library.R;

/**
 * 正在加载对话框
 */
public class LoadingDialog extends Dialog {

    private String message;

    public LoadingDialog(Context context, String message) {
        super(context, R.style.LoadingDialog);
        this.message=message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);

        TextView contentTV = findViewById(R.id.dl_text);
        if(!TextUtils.isEmpty(message))
            contentTV.setText(message);
    }
}
