// Stand-in for XPopup's BasePopupView: a full-screen FrameLayout that show() adds over the activity's content
// (android.R.id.content), with the subclass's layout (getImplLayoutId) in a container placed by the subclass.
// First show: onCreate() and the callback's onCreated(); every show: the animator's animateShow, onShow() and
// onShow(); dismiss(): animateDismiss, then doAfterDismiss() removes the view and calls onDismiss() and onDismiss().
// A tap on the shadow outside the container dismisses when dismissOnTouchOutside; Back asks the callback, then dismisses.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lxj.xpopup.animator.PopupAnimator;
import com.lxj.xpopup.util.KeyboardUtils;

public class BasePopupView extends FrameLayout {

    public PopupInfo popupInfo = new PopupInfo();

    private FrameLayout mContainer;
    private boolean mCreated;
    private PopupAnimator mAnimator;

    public BasePopupView(Context context) {
        super(context);
    }

    /** The layout shown inside the popup. */
    protected int getImplLayoutId() {
        return 0;
    }

    /** Largest height of the popup's content in px; 0 for no limit. */
    protected int getMaxHeight() {
        return 0;
    }

    protected PopupAnimator getPopupAnimator() {
        return null;
    }

    /**
     * Nothing in this stub reads this duration. XPopup waits this long for its animations before
     * it finishes showing or dismissing.
     */
    protected int getAnimationDuration() {
        return 0;
    }

    /** Gravity of the content inside the full-screen popup. */
    int getContentGravity() {
        return Gravity.CENTER;
    }

    /** The container that holds the popup's layout. */
    public View getPopupContentView() {
        return mContainer;
    }

    protected void onCreate() {
    }

    protected void onShow() {
    }

    protected void onDismiss() {
    }

    private void initPopupContent() {
        mContainer = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int max = getMaxHeight();
                if (max > 0) {
                    int size = MeasureSpec.getSize(heightMeasureSpec);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(size > 0 ? Math.min(size, max) : max, MeasureSpec.AT_MOST);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        mContainer.setClickable(true);
        int gravity = getContentGravity();
        int width = gravity == Gravity.CENTER ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
        addView(mContainer, new LayoutParams(width, LayoutParams.WRAP_CONTENT, gravity));
        if (getImplLayoutId() != 0) {
            LayoutInflater.from(getContext()).inflate(getImplLayoutId(), mContainer, true);
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupInfo.isDismissOnTouchOutside) dismiss();
            }
        });
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
                if (popupInfo.xPopupCallback != null && popupInfo.xPopupCallback.onBackPressed()) return true;
                if (popupInfo.isDismissOnBackPressed) dismiss();
                return true;
            }
        });
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        throw new IllegalStateException("a popup needs an Activity context");
    }

    public BasePopupView show() {
        if (getParent() != null) {
            return this;
        }
        Activity activity = findActivity(getContext());
        popupInfo.decorView = (ViewGroup) activity.getWindow().getDecorView();
        if (!mCreated) {
            mCreated = true;
            initPopupContent();
            onCreate();
            if (popupInfo.xPopupCallback != null) popupInfo.xPopupCallback.onCreated();
        }
        setBackgroundColor(popupInfo.hasShadowBg ? (popupInfo.isDarkTheme ? 0xB3000000 : 0x7F000000) : 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setFocusableInTouchMode(true);
        requestFocus();
        mAnimator = getPopupAnimator();
        if (mAnimator != null) {
            mAnimator.initAnimator();
            mAnimator.animateShow();
        }
        // onShow() and the callback's onShow() run right after animateShow is started, not once
        // the animation ends as in XPopup.
        onShow();
        if (popupInfo.xPopupCallback != null) popupInfo.xPopupCallback.onShow();
        if (popupInfo.autoOpenSoftInput) {
            EditText editText = findEditText(mContainer);
            if (editText != null) {
                editText.requestFocus();
                KeyboardUtils.showSoftInput(editText);
            }
        }
        return this;
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public void dismiss() {
        if (getParent() == null) {
            return;
        }
        if (mAnimator != null) {
            mAnimator.animateDismiss();
        }
        // The view is removed at once, so an animateDismiss animation is cut off. XPopup waits the
        // animation duration before doAfterDismiss.
        doAfterDismiss();
    }

    /** Removes the popup from the activity, then tells onDismiss() and the callback. */
    protected void doAfterDismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        onDismiss();
        if (popupInfo.xPopupCallback != null) popupInfo.xPopupCallback.onDismiss();
    }
}
