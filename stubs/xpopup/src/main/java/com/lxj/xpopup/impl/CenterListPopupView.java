// Stand-in for XPopup's CenterListPopupView: a centred list of texts (with optional icons); a tap on a row tells the
// OnSelectListener its position and text, then dismisses. bindItemLayout gives a row layout whose views named
// "tv_text" and "iv_image" get the text and icon; without one a plain TextView row is used.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

public class CenterListPopupView extends CenterPopupView {
    private String title;
    private String[] data;
    private int[] iconIds;
    private OnSelectListener selectListener;
    private int bindItemLayoutId;

    public CenterListPopupView(Context context) {
        super(context);
    }

    public CenterListPopupView setStringData(String title, String[] data, int[] iconIds) {
        this.title = title;
        this.data = data;
        this.iconIds = iconIds;
        return this;
    }

    public CenterListPopupView setOnSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
        return this;
    }

    public CenterListPopupView bindItemLayout(int itemLayoutId) {
        this.bindItemLayoutId = itemLayoutId;
        return this;
    }

    @Override
    protected void onCreate() {
        // The rows are plain views in a vertical LinearLayout, all built on first show, where
        // XPopup uses a RecyclerView. This list therefore does not scroll by itself.
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(popupInfo.isDarkTheme ? 0xFF333333 : 0xFFFFFFFF);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(getContext());
            titleView.setText(title);
            titleView.setPadding(pad, pad, pad, pad);
            list.addView(titleView);
        }
        for (int i = 0; i < data.length; i++) {
            final int position = i;
            View row;
            if (bindItemLayoutId != 0) {
                row = LayoutInflater.from(getContext()).inflate(bindItemLayoutId, list, false);
                View text = row.findViewById(idOf("tv_text"));
                if (text instanceof TextView) ((TextView) text).setText(data[i]);
                View image = row.findViewById(idOf("iv_image"));
                if (image instanceof ImageView) {
                    if (iconIds != null && i < iconIds.length) ((ImageView) image).setImageResource(iconIds[i]);
                    else image.setVisibility(GONE);
                }
            } else {
                TextView text = new TextView(getContext());
                text.setText(data[i]);
                text.setPadding(pad, pad, pad, pad);
                if (iconIds != null && i < iconIds.length) text.setCompoundDrawablesWithIntrinsicBounds(iconIds[i], 0, 0, 0);
                row = text;
            }
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectListener != null) selectListener.onSelect(position, data[position]);
                    dismiss();
                }
            });
            list.addView(row);
        }
        ((android.view.ViewGroup) getPopupContentView()).addView(list);
    }

    private int idOf(String name) {
        return getResources().getIdentifier(name, "id", getContext().getPackageName());
    }
}
