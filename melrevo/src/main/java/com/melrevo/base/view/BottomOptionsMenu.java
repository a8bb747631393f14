/*
 * A bottom popup that lays out a list of Option values as an icon-and-label grid with a cancel
 * button. Static helpers build the list for each use and show the menu. Tapping an item first
 * reports it to the caller's listener, then closes the menu.
 */
package com.melrevo.base.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melrevo.base.R;

import java.util.List;

public class BottomOptionsMenu extends BaseBottomView{

    private RecyclerView recyclerView;
    private OptionsAdapter optionsAdapter;


    /**
     * The base constructor has already inflated getLayoutId into contentView, so the views looked
     * up here exist by now.
     */
    public BottomOptionsMenu(Context context, List<Option> options, OnOptionsListener listener) {
        super(context);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.option_list);
        View cancel = contentView.findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> {
            dismiss();
        });
        optionsAdapter = new OptionsAdapter(R.layout.layout_bottom_options_item, options);
        // Five columns, so the four-item video list fills a single row and a sixth item would
        // start a second.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 5));
        recyclerView.setAdapter(optionsAdapter);
        // position indexes the same list the adapter shows. The listener runs before closing, and
        // DELETE closes at once without the slide-out while every other option animates.
        optionsAdapter.setOnItemClickListener((adapter, v, position) -> {
            Option option = options.get(position);
            listener.onOption(option);
            if(option == Option.DELETE){
                dismissWithoutAnimation();
            }else{
                dismiss();
            }
        });
    }


    /**
     * 显示视频的选项
     * @param context
     * @param isIsOwner
     * @param favorite
     * @param listener
     */
    public static void showVideoOptions(Context context, boolean isIsOwner, boolean favorite, OnOptionsListener listener){
        // A null listener means no menu is built or shown.
        if(listener == null) return;
        // For an owner without a favorite this yields FAVORITE, EDIT_VIDEO, SHARE_SAVE and DELETE.
        List<Option> options = Option.getVideoOptions(isIsOwner,favorite);
        new BottomOptionsMenu(context,options,listener).show();
    }

    /**
     * 显示微信分享的选项
     * @param context
     * @param listener
     */
    public static void showWeixinShareOptions(Context context, OnOptionsListener listener){
        if(listener == null) return;
        List<Option> options = Option.getWeixinShareOption();
        new BottomOptionsMenu(context,options,listener).show();
    }

    /**
     * 显示群选项
     * @param context
     * @param listener
     */
    public static void showGroupOptions(Context context,OnOptionsListener listener){
        if(listener == null) return;
        List<Option> options = Option.getGroupOptions();
        new BottomOptionsMenu(context,options,listener).show();
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_bottom_options_menu;
    }

    private class OptionsAdapter extends BaseQuickAdapter<Option,BaseViewHolder>{

        public OptionsAdapter(int layoutResId, List<Option> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Option item) {
            // Binds each option's mipmap icon and display name into the item layout.
            helper.setImageResource(R.id.icon,item.getIcon());
            helper.setText(R.id.text, item.getName());
        }
    }

    /**
     * 分享点击事件
     */
    public interface OnOptionsListener {
        void onOption(Option option);
    }
}
