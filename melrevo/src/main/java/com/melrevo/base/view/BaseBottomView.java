/*
 * Builds a full-screen popup that dims the window and slides a subclass layout up from the bottom
 * edge. The constructor inflates a shared root layout and asks getLayoutId for the content, then
 * pins that content to the bottom of the root. show lifts the popup by the navigation bar height
 * when the context resolves to an Activity, and showAtLocation starts the slide-in animation.
 * dismiss plays the slide-out animation and closes the window only once it ends, while
 * dismissWithoutAnimation closes at once. Overridable hooks set clipping, tap-outside dismissal
 * and a callback for when the slide-in finishes.
 */
package com.melrevo.base.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.TintContextWrapper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.melrevo.base.R;

import java.lang.reflect.Method;

/**
 * 底部的弹窗(从下往上弹)
 *
 */

public abstract class BaseBottomView extends PopupWindow {
    protected View contentView;
    protected RelativeLayout mMenuView;
    protected Context ctx;

    /**
     * This is called from the base constructor, before subclass field initializers have run, so an
     * override must not depend on subclass instance fields.
     */
    public abstract int getLayoutId();


    public BaseBottomView(Context context) {
        super(context);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.ctx = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root layout fills the whole window, and every tap outside the content lands on it.
        mMenuView = (RelativeLayout) inflater.inflate(R.layout.view_common_bottom_up_popwindow, null);
        this.setContentView(mMenuView);
        // 设置弹出窗体的宽
        this.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        //contentView需要添加到根视图布局
        contentView = inflater.inflate(getLayoutId(), null);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // 设置在底部显示
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        //需要添加到根视图布局
        mMenuView.addView(contentView, contentParams);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xFF000000);
        // An alpha of 150 out of 255 on opaque black gives a see-through dark backdrop over the
        // full-screen window.
        dw.setAlpha(150);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // Read once during construction, so a later change to the value an override returns has no
        // effect on this popup.
        setClippingEnabled(enableClippingEnabled());
        // 点击内容区域以外时，若允许则关闭弹出框
        mMenuView.setOnClickListener(v -> {
            if (enableTouchOutsideDismiss()) {
                dismiss();
            }
        });
        // The empty listener consumes clicks on the content so they never reach the root's dismiss
        // listener.
        contentView.setOnClickListener(v -> {
            //拦截标题布局的事件分配，不向外渗透
        });
    }

    /**
     * 直接关闭布局，不播放动画
     */
    public void dismissWithoutAnimation(){
        // Skips the exit animation and calls the platform dismiss directly.
        close();
    }

    /**
     * 重写PopWindow的dismiss方法，在dismiss的时候播放退出动画
     */
    @Override
    public void dismiss() {
        //加载退出动画
        Animation animation = AnimationUtils.loadAnimation(mMenuView.getContext(), R.anim.bottom_out);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posting the close lets the animation-end callback return before the window is
                // torn down. new Handler() binds to the calling thread's looper, so dismiss must
                // run on a looper thread such as the UI thread.
                new Handler().post(() -> close());
            }

        });

        contentView.startAnimation(animation);
    }

    /**
     * 在根视图中添加PopWindow布局，形成添加在DecorView上的效果
     */
    public void show() {
        // With bottom gravity, y is the distance from the bottom edge, so a 126-pixel navigation
        // bar lifts the panel 126 pixels; without a resolvable Activity the offset is 0.
        showAtLocation(mMenuView, Gravity.BOTTOM, 0,
                scanForActivity(ctx)!=null?getNavigationBarHeight(scanForActivity(ctx)):0);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // With no content nothing is shown; otherwise the enter animation starts before the window
        // is added, so the first frame is already animating.
        if (contentView != null) {
            //设置PopWindow进入屏幕的动画，从底部向上弹出
            this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            Animation animation = AnimationUtils.loadAnimation(parent.getContext(), R.anim.bottom_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    onEnterAnimationEnd();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            contentView.startAnimation(animation);
            //在父视图中显示PopWindow
            super.showAtLocation(parent, gravity, x, y);
        }
    }

    /**
     * Empty hook that runs when the slide-in animation ends.
     */
    protected void onEnterAnimationEnd() {

    }

    /**
     * Follows getBaseContext through wrapper contexts until it reaches an Activity. A chain that
     * ends at any other kind of context, as an application context does, yields null.
     */
    private Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity) cont;
        else if (cont instanceof TintContextWrapper)
            return scanForActivity(((TintContextWrapper) cont).getBaseContext());
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) cont).getBaseContext());
        return null;
    }

    /**
     * 关闭PopWindow
     */
    private void close() {
        super.dismiss();
    }


    /**
     * 是否可以超出屏幕（一般不要设置true）
     *
     * @return
     */
    public boolean enableClippingEnabled() {
        return false;
    }

    /**
     * 点击边缘退出
     *
     * @return
     */
    public boolean enableTouchOutsideDismiss() {
        return true;
    }

    /**
     * Starts from the framework flag config_showNavigationBar, which is false when the resource is
     * absent. A system property value of "1" or "0" overrides it, and a failed reflective lookup
     * keeps the resource value. A bar only counts when gesture navigation is off.
     */
    private boolean checkDeviceHasNavigationBar(Context context) {
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNavigationBar = false;
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasNavigationBar && !navigationGestureEnabled(context);
    }

    /**
     * 获取NavigationBar的高度
     *
     * @return
     */
    private int getNavigationBarHeight(Activity activity) {
        // Returns 0 when there is no bar or gestures replace it, so show then places the panel
        // flush with the bottom.
        boolean hasNavigationBar = checkDeviceHasNavigationBar(activity);
        if (!hasNavigationBar) {
            return 0;
        }
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        //获取NavigationBar的高度
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * A settings value equal to this counts as gesture navigation off, and any other value counts
     * as on; a missing setting reads as 0.
     */
    private static final int NAVIGATION_GESTURE_OFF = 0;
    private static final String VIVO_NAVIGATION_GESTURE = "navigation_gesture_on";
    private static final String MIUI_NAVIGATION_GESTURE = "force_fsg_nav_bar";

    private boolean vivoNavigationGestureEnabled(Context context) {
        int val = Settings.Secure.getInt(context.getContentResolver(), VIVO_NAVIGATION_GESTURE, 0);
        return val != NAVIGATION_GESTURE_OFF;
    }

    private boolean miuiNavigationGestureEnabled(Context context) {
        int val = Settings.Global.getInt(context.getContentResolver(), MIUI_NAVIGATION_GESTURE, 0);
        return val != NAVIGATION_GESTURE_OFF;
    }

    private boolean navigationGestureEnabled(Context context) {
        // The settings key depends on the device brand and is always read from the Global table.
        String key = getDeviceInfo();
        int val = Settings.Global.getInt(context.getContentResolver(), key, 0);
        return val != NAVIGATION_GESTURE_OFF;
    }

    /**
     * Maps Build.BRAND to the Global settings key that holds the gesture-navigation flag. An empty
     * or unmatched brand falls back to the same key as the first named brand. Most comparisons
     * ignore case, but the "HONOR" check needs an exact match.
     */
    private static String getDeviceInfo() {
        String brand = android.os.Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("HUAWEI") || "HONOR".equals(brand)) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return MIUI_NAVIGATION_GESTURE;
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return VIVO_NAVIGATION_GESTURE;
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("samsung")) {
            return "navigationbar_hide_bar_enabled";
        } else {
            return "navigationbar_is_min";
        }
    }

    /**
     * 底部选项卡点击回调
     */
    public interface MenuClickListener {
        void onClick(View view, PopupWindow pop);
    }


    /**
     * Asks the window manager service, through reflection on hidden framework classes, whether a
     * navigation bar exists. Any failure along the way is printed and gives false. The method is
     * static and works apart from the instance checks above.
     */
    public static boolean deviceHasNavigationBar() {
        boolean hasNavigationBar = false;
        try {
            Class<?> windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal");
            Method windowManagerGlobalKey = windowManagerGlobalClass.getDeclaredMethod("getWindowManagerService");
            windowManagerGlobalKey.setAccessible(true);
            Object windowsService = windowManagerGlobalKey.invoke(null);
            String hasNavigationBarVal = "hasNavigationBar";
            Method hasNavigationBarMethod = windowsService.getClass().getDeclaredMethod(hasNavigationBarVal);
            hasNavigationBarMethod.setAccessible(true);
            hasNavigationBar = (boolean) hasNavigationBarMethod.invoke(windowsService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNavigationBar;
    }


}
