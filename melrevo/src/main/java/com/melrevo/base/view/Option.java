/*
 * Lists the bottom-menu actions, each with a display name and a mipmap icon id. Static factories
 * build the ordered option list for each context, and BottomOptionsMenu displays that list in its
 * grid.
 */
package com.melrevo.base.view;

import com.melrevo.base.R;

import java.util.ArrayList;
import java.util.List;

public enum Option {
    ShARE_WECHAT("微信",R.mipmap.icon_share_wechat),
    ShARE_MONENTS("朋友圈",R.mipmap.icon_share_pyq),
    ShARE_WEIBO("微博",R.mipmap.icon_share_weibo),
    ShARE_QQ("QQ",R.mipmap.icon_share_qq),
    ShARE_ZONE("QQ空间",R.mipmap.icon_share_qq_space),
    SHARE_SAVE("保存分享图",R.mipmap.icon_share_save),
    REPORT("举报",R.mipmap.icon_share_report),
    EDIT("编辑标题",R.mipmap.icon_share_edit),
    EDIT_VIDEO("编辑视频",R.mipmap.icon_share_edit),
    DELETE("删除",R.mipmap.icon_share_delete),
    FAVORITE("收藏",R.mipmap.icon_collection_option_normal),
    UNFAVORITE("取消收藏",R.mipmap.icon_collection_option);

    /**
     * name is the label shown under the icon, and icon is the mipmap resource drawn above it.
     */
    String name;
    int icon;

    Option(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }

    /**
     * Each call returns a new mutable list, so a caller may edit it without affecting later calls.
     */
    public static List<Option> getGroupOptions() {
        List<Option> list = new ArrayList<>();
        list.add(EDIT);
        list.add(DELETE);
        return list;
    }

    /**
     * The favorite toggle always comes first. Owners get four items ending in DELETE, and others
     * get three ending in REPORT; for example, (false, true) gives UNFAVORITE, SHARE_SAVE, REPORT.
     */
    public static List<Option> getVideoOptions(boolean owner, boolean favorite) {
        List<Option> list = new ArrayList<>();
        list.add(favorite?UNFAVORITE: FAVORITE);
        if(owner) list.add(EDIT_VIDEO);
        list.add(SHARE_SAVE);
        if(owner){
            list.add(DELETE);
        }else{
            list.add(REPORT);
        }
        return list;
    }

    /**
     * Holds the two WeChat targets and then the save-image option, in that order.
     */
    public static List<Option> getWeixinShareOption() {
        List<Option> list = new ArrayList<>();
        list.add(ShARE_WECHAT);
        list.add(ShARE_MONENTS);
        list.add(SHARE_SAVE);
        return list;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }

}
