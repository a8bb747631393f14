/*
 * Hosts a subclass layout as a bottom-aligned sheet in a full-screen, dimmed PopupWindow. The
 * constructor inflates a RelativeLayout frame and adds the layout from getLayoutId at its bottom.
 * Clicks on the frame close the window only when touchOutsideDismiss is set. show finds an
 * Activity behind the context to anchor on and plays the slide-in animation; dismiss plays the
 * slide-out animation and closes the window 200 ms later.
 */
package com.cytelix.piaoquanvideoplus.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.cytelix.piaoquanvideoplus.R;

/**
 * A sheet that slides up from the bottom over a dimmed screen (cytelix's form of melrevo's BaseBottomView).
 * With touchOutsideDismiss a tap on the dimmed part closes it.
 */
public abstract class BaseBottomView extends PopupWindow {
    protected View contentView;
    protected RelativeLayout mMenuView;
    protected Context ctx;

    public abstract int getLayoutId();

    public BaseBottomView(Context context, boolean touchOutsideDismiss) {
        super(context);
        this.ctx = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        mMenuView = (RelativeLayout) inflater.inflate(R.layout.view_common_bottom_up_popwindow, null);
        setContentView(mMenuView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0x96000000));
        // getLayoutId is called from this constructor, before the subclass's own field
        // initialisers have run, so its result must not depend on subclass fields.
        contentView = inflater.inflate(getLayoutId(), null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mMenuView.addView(contentView, params);
        mMenuView.setOnClickListener(v -> {
            if (touchOutsideDismiss) dismiss();
        });
        // Taps on the sheet itself stay there.
        contentView.setOnClickListener(v -> { });
    }

    public void show() {
        Context context = ctx;
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        View anchor = context instanceof Activity ? ((Activity) context).getWindow().getDecorView() : mMenuView;
        contentView.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.bottom_in));
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    /** Plays the exit animation, then closes. */
    @Override
    public void dismiss() {
        contentView.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.bottom_out));
        // The 200 ms delay lets the exit animation play before the window goes. super::dismiss
        // binds the PopupWindow implementation, so the call does not come back into this method.
        mMenuView.postDelayed(super::dismiss, 200);
    }
}
