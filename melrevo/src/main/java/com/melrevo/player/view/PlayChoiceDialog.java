/*
 * A two-button dialog. Chainable setters store the message and button labels, and onCreate applies
 * them to the views. Clicks on either button go to an optional listener, which receives the dialog
 * itself. Text set after the views are built stays only in the fields and does not reach the
 * screen.
 */
package com.melrevo.player.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrevo.player.R;

public class PlayChoiceDialog extends Dialog implements View.OnClickListener {

    public PlayChoiceDialog(Context context) {
        super(context);
    }

    public PlayChoiceDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected PlayChoiceDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    TextView mMsgTv;
    Button mNegBt;
    Button mNextBt;
    private String mNegText;
    private String mMsgText;
    private String mPosText;
    OnCommonDialogListener mDialogListener;
    public void setDialogListener(OnCommonDialogListener lr){
        mDialogListener = lr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_play_choice);
        // Touches outside the window do not dismiss it. Only the touch-outside behaviour is
        // changed here.
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        mMsgTv = (TextView) findViewById(R.id.dialog_unify_msg_tv);
        mNegBt = (Button) findViewById(R.id.dialog_unify_negative_bt);
        mNextBt = (Button) findViewById(R.id.dialog_unify_anto_bt);
        mNegBt.setOnClickListener(this);
        mNextBt.setOnClickListener(this);
        // Null or empty stored text leaves the layout's own text in place.
        if (!TextUtils.isEmpty(mMsgText)) {
            mMsgTv.setText(mMsgText);
        }

        if (!TextUtils.isEmpty(mNegText)) {
            mNegBt.setText(mNegText);
        }

        if (!TextUtils.isEmpty(mPosText)) {
            mNextBt.setText(mPosText);
        }

    }


    /**
     * Sets the label of the auto-play button, which is the dialog's positive button.
     */
    public PlayChoiceDialog setPositiveButton(String name) {
        mPosText = name;
        return this;
    }

    public PlayChoiceDialog setNegativeButton(String name) {
        mNegText = name;
        return this;
    }

    public PlayChoiceDialog setMessage(String msg) {
        mMsgText = msg;
        return this;
    }

    public PlayChoiceDialog setPositiveButton(int nameResId) {
        // Resolves the resource through the dialog's context and passes it on to the String
        // overload.
        return setPositiveButton(getContext().getString(nameResId));
    }

    public PlayChoiceDialog setNegativeButton(int nameResId) {
        return setNegativeButton(getContext().getString(nameResId));
    }

    public PlayChoiceDialog setMessage(int msgResId) {
        return setMessage(getContext().getString(msgResId));
    }

    /**
     * Both setTitle overrides do nothing, so a title passed in by a caller is never shown.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void setTitle(int titleId) {
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by reference. Clicks are dropped when no listener is set, and
        // nothing here dismisses the dialog.
        if (v == mNegBt) {
            if (mDialogListener != null) {
                mDialogListener.onClickNeg(this);
            }
        } else if (v == mNextBt) {
            if (mDialogListener != null) {
                mDialogListener.onClickAuto(this);
            }
        }
    }
    /**
     * The handler receives the dialog so it can dismiss it. onClickAuto fires from the auto-play
     * button.
     */
    public interface OnCommonDialogListener {
        void onClickNeg(Dialog dialog);
        void onClickAuto(Dialog dialog);
    }
}
