package com.cytelix.piaoquanvideoplus.view;

import android.app.Dialog;
import android.content.Context;

import com.cytelix.piaoquanvideoplus.R;

/**
 * Loading dialog that can be dismissed by the back key or by touching outside it.
 */
public class WaitDialog extends Dialog {

    public WaitDialog(Context context) {
        super(context, R.style.Logo_Loading_Alert_Theme);
        setContentView(R.layout.layout_wait_dialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public void show() {
        super.show();
    }

}
