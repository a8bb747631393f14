/*
 * A custom title bar that inflates its own layout into itself and configures it from XML
 * attributes or code defaults. The constructors read the attributes into fields, and init then
 * pushes those fields into the child views. After that, the public setters and listener hooks work
 * directly on the views. The right side shows either text or an icon, and text wins when both are
 * set.
 */
package com.melrevo.qingquvideo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrevo.qingquvideo.R;

public class NavigationTitleBar extends RelativeLayout {

    private View bottomLineView;

    /**
     * The back image keeps the layout's own icon unless leftIcon or setBackIcon supplies a
     * positive resource.
     */
    private ImageView backImageView, rightImageView;

    private TextView rightTextView, titleTextView;

    private String title, rightText;

    /**
     * rightTextSize is taken as sp. An icon value of -1 or 0 means none.
     */
    private int titleTextColor, rightTextColor, rightTextSize, rightIcon, leftIcon, backgroundColor;

    private boolean showBottomLine;

    public NavigationTitleBar(Context context) {
        super(context);
        // Without attributes, the text colors, right text size and back icon take the same
        // defaults as the XML path.
        titleTextColor = ContextCompat.getColor(context, R.color.c333333);
        rightTextColor = ContextCompat.getColor(context, R.color.c333333);
        rightTextSize = 14;
        leftIcon = -1;
        init();
    }

    public NavigationTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr(context, attrs);
        init();
    }

    public NavigationTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttr(context, attrs);
        init();
    }

    /**
     * If attrs is null, the fields keep their Java defaults: null text, false, 0 colors and size.
     */
    private void initAttr(Context context, AttributeSet attrs) {
        if (attrs == null)
            return;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavigationTitleBar);
        if (a == null)
            return;
        // The attributes are read by fixed position in the NavigationTitleBar styleable array, not
        // by named R.styleable constants. These positions must match that array's order.
        title = a.getString(7);
        titleTextColor = a.getColor(8, ContextCompat.getColor(context, R.color.c333333));
        rightText = a.getString(4);
        rightTextColor = a.getColor(5, ContextCompat.getColor(context, R.color.c333333));
        rightTextSize = a.getInteger(6, 14);
        rightIcon = a.getResourceId(3, -1);
        leftIcon = a.getResourceId(2, -1);
        showBottomLine = a.getBoolean(1, false);
        backgroundColor = a.getColor(0, ContextCompat.getColor(context, R.color.white));
        a.recycle();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_navigation_title_bar, this, true);
        RelativeLayout navigationContainerLayout=view.findViewById(R.id.navigation_container_layout);
        backImageView = view.findViewById(R.id.back);
        titleTextView = view.findViewById(R.id.title_text);
        rightTextView = view.findViewById(R.id.right_text);
        rightImageView = view.findViewById(R.id.right_image);
        bottomLineView = view.findViewById(R.id.bottom_line_view);
        // The order matters here. setRightIcon may show the image, then setRightText shows the
        // text, and setRightTextColor then hides the image whenever text is visible.
        setTitle(title);
        setRightIcon(rightIcon);
        setRightText(rightText);
        setRightTextColor(rightTextColor);
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, rightTextSize);
        if (showBottomLine) {
            bottomLineView.setVisibility(VISIBLE);
        } else {
            bottomLineView.setVisibility(GONE);
        }
        // -1 keeps the layout's default back icon.
        if (leftIcon != -1) {
            backImageView.setImageResource(leftIcon);
        }
        // With the Context-only constructor, backgroundColor stays 0, giving a fully transparent
        // ColorDrawable.
        navigationContainerLayout.setBackground(new ColorDrawable(backgroundColor));
        titleTextView.setTextColor(titleTextColor);
    }

    /**
     * The view lookups happen in init during construction, so these hooks work as soon as the
     * object exists.
     */
    public void setBackClickListener(OnClickListener onClickListener) {
        backImageView.setOnClickListener(onClickListener);
    }

    public void setRightTextClickListener(OnClickListener onClickListener) {
        rightTextView.setOnClickListener(onClickListener);
    }

    public void setRightImageClickListener(OnClickListener onClickListener) {
        rightImageView.setOnClickListener(onClickListener);
    }

    public void setTitle(String text) {
        titleTextView.setText(text);
    }

    /**
     * Any positive resource shows the image; 0 or -1 hides it.
     */
    public void setRightIcon(int res) {
        if (res > 0) {
            rightImageView.setVisibility(VISIBLE);
            rightImageView.setImageResource(res);
        } else {
            rightImageView.setVisibility(GONE);
        }
    }

    public void setBackIcon(int res) {
        if (res > 0) {
            backImageView.setImageResource(res);
        }
    }

    /**
     * Null or empty text hides the right text view rather than showing a blank one.
     */
    public void setRightText(String text) {
        if (TextUtils.isEmpty(text)) {
            rightTextView.setVisibility(GONE);
        } else {
            rightTextView.setText(text);
            rightTextView.setVisibility(VISIBLE);
        }
    }

    /**
     * The color is not stored. If the right text is hidden when this is called, the color is
     * dropped and the icon stays as it is.
     */
    public void setRightTextColor(int color) {
        if (rightTextView.getVisibility() == VISIBLE) {
            rightTextView.setTextColor(color);
            rightTextView.setVisibility(VISIBLE);
            rightImageView.setVisibility(GONE);
        }
    }

    public TextView getRightTextView() {
        return rightTextView;
    }
}
