/*
 * A dialog for typing a free-text report reason. The view is built in onCreate. Submitting
 * non-empty text dismisses the dialog and then passes the text to the listener, while empty text
 * shows a toast and keeps the dialog open. With no listener, submit does nothing. Every dismissal
 * first closes the keyboard for the input field.
 */
package com.melrevo.qingquvideo.view.popwindow;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.melrevo.base.util.KeyBoardUtils;
import com.melrevo.qingquvideo.R;
import com.melrevo.qingquvideo.util.ToastUtil;

public class ReportInputDialog extends Dialog {
    private OnSubmitListener onSubmitListener;

    public ReportInputDialog(Context context, OnSubmitListener onSubmitListener) {
        super(context);
        this.onSubmitListener = onSubmitListener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_report_edit);
        setCanceledOnTouchOutside(true);
        EditText editText = findViewById(R.id.edit_report);
        findViewById(R.id.input_close).setOnClickListener(v -> this.dismiss());
        findViewById(R.id.edit_submit).setOnClickListener(v -> {
            if (onSubmitListener != null) {
                String content = editText.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    ToastUtil.showToast("请输入举报理由");
                } else {
                    // Dismissal comes first, so the keyboard is already closed when the listener
                    // runs.
                    this.dismiss();
                    onSubmitListener.onSubmit(content);
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // The close button, an outside tap and a successful submit all end here, so the keyboard
        // is hidden on every path.
        KeyBoardUtils.closeKeybord(findViewById(R.id.edit_report), getContext());
        super.dismiss();

    }

    public interface OnSubmitListener {
        void onSubmit(String reason);
    }
}
