/*
 * Shows groups as a horizontal, single-selection list of cards, each with a title, a cover image
 * and an optional "more" icon. Selection lives only in each item's selected flag: selectPosition
 * rewrites every flag and redraws the list, and the two query methods scan for the first flagged
 * item. Calls that change the list's size (setData, both addData overloads, remove) report the new
 * size through the size callback. GroupDataWrapper turns GroupBean data into list items and
 * converts edited items back.
 */
package com.melrevo.qingquvideo.view

import android.content.Context
import android.os.Parcelable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.melrevo.base.view.BottomOptionsMenu
import com.melrevo.base.view.Option
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.bean.GroupBean
import com.melrevo.qingquvideo.ui.main.mine.MarginItemDecoration
import com.melrevo.qingquvideo.util.disableRecyclerViewChangeAnimations

import imageloader.ImageLoader
import kotlinx.android.parcel.Parcelize

class GroupView : FrameLayout {
    private lateinit var recyclerView: RecyclerView
    private lateinit var groupListAdapter: GroupListAdapter

    /**
     * Starts as a no-op, so size changes before setOnGroupSizeChanged is called are reported to
     * nobody.
     */
    private var onGroupSizeChangedListener: ((size: Int) -> Unit) = { _: Int -> }

    constructor(context: Context?) : super(context) {
        initView()
    }

    /**
     * Every constructor calls this, so the lateinit fields are set before any public method can
     * reach them.
     */
    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_group_list_view, this)
        recyclerView = findViewById(R.id.group_list_view)
        groupListAdapter = GroupListAdapter(R.layout.layout_item_group_item, ArrayList())
        recyclerView.adapter = groupListAdapter
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // 列表布局通过item装饰器来实现设置间距
        recyclerView.addItemDecoration(MarginItemDecoration(CommonUtil.dip2px(context, 6f)))
        recyclerView.disableRecyclerViewChangeAnimations()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    /**
     * The caller's callback runs before selectPosition, so reading currentSelectedItem inside it
     * still returns the previously selected item.
     */
    fun setOnItemClickListener(callback: (position: Int) -> Unit) {
        groupListAdapter.setOnItemClickListener { _, _, position ->
            callback.invoke(position)
            selectPosition(position)
        }
    }

    /**
     * Replaces any earlier child-click listener. Only clicks on the more icon, which convert
     * registers, open the menu, and the chosen option is passed on with the position that was
     * clicked.
     */
    fun setOnGroupMoreLister(callback: (position: Int, opt: Option) -> Unit) {
        groupListAdapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.group_item_more_icon) {
                // 弹出Bottom popup
                BottomOptionsMenu.showGroupOptions(context, object : BottomOptionsMenu.OnOptionsListener {
                    override fun onOption(option: Option) {
                        callback.invoke(position, option)
                    }
                })
            }
        }
    }

    fun setOnGroupSizeChanged(callback: (size: Int) -> Unit) {
        onGroupSizeChangedListener = callback
    }

    /**
     * Returns null when no item is flagged, for example on an empty list or after selectPosition
     * with an out-of-range index.
     */
    fun currentSelectedItem(): GroupDataWrapper? {
        val data = groupListAdapter.data

        return data.find {
            it.selected
        }
    }

    /**
     * Returns -1 in the same cases in which currentSelectedItem returns null.
     */
    fun currentSelectedPosition(): Int {
        val data = groupListAdapter.data
        return data.indexOfFirst {
            it.selected
        }
    }

    fun remove(position: Int) {
        groupListAdapter.remove(position)
        onGroupSizeChangedListener.invoke(groupListAdapter.data.size)
    }

    /**
     * Only redraws the row; the size callback is not fired.
     */
    fun notifyDataChanged(position: Int) {
        groupListAdapter.notifyItemChanged(position)
    }

    @JvmOverloads
    fun selectPosition(position: Int, needScroll: Boolean = false) {
        val data = groupListAdapter.data
        data.forEachIndexed { index, item ->
            item.selected = position == index
        }
        groupListAdapter.notifyDataSetChanged()
        if (needScroll) {
            recyclerView.smoothScrollToPosition(position)
        }
    }

    fun setData(data: List<GroupDataWrapper>) {
        groupListAdapter.setNewData(data)
        onGroupSizeChangedListener.invoke(groupListAdapter.data.size)
    }

    fun addData(groupDataWrapper: GroupDataWrapper) {
        groupListAdapter.addData(groupDataWrapper)
        onGroupSizeChangedListener.invoke(groupListAdapter.data.size)
    }

    fun addData(position: Int, groupDataWrapper: GroupDataWrapper) {
        groupListAdapter.addData(position, groupDataWrapper)
        onGroupSizeChangedListener.invoke(groupListAdapter.data.size)
    }

    /**
     * Returns the adapter's live list, so changing it directly skips both the redraw and the size
     * callback.
     */
    fun getData(): MutableList<GroupDataWrapper> {
        return groupListAdapter.data
    }

    class GroupListAdapter(layoutResId: Int, data: MutableList<GroupDataWrapper>) : BaseQuickAdapter<GroupDataWrapper, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: GroupDataWrapper) {
            helper.setText(R.id.group_item_title, item.groupName)
            // A null or blank cover path both fall back to the default image.
            item.coverImage?.let { coverImage ->
                if (coverImage.isNotBlank()) {
                    ImageLoader.getInstance().displayImage(coverImage, helper.getView(R.id.group_item_image))
                } else {
                    helper.setImageResource(R.id.group_item_image, R.mipmap.pic_default_p_b)
                }

            } ?: run {
                helper.setImageResource(R.id.group_item_image, R.mipmap.pic_default_p_b)
            }

            helper.setVisible(R.id.group_item_selected_view, item.selected)
            // Registers the icon for the adapter's child-click events, which setOnGroupMoreLister
            // handles.
            helper.addOnClickListener(R.id.group_item_more_icon)
            helper.setVisible(R.id.group_item_more_icon, item.enableEdit)
        }
    }

    @Parcelize
    data class GroupDataWrapper(val id: Int,
                                var groupName: String,
                                var coverImage: String?,
                                var selected: Boolean = false,
                                var enableEdit: Boolean = true,
                                var count: Int = 0) : Parcelable {
        companion object {
            /**
             * Only the first group starts selected and not editable. For three groups the result
             * is (selected, not editable), (not selected, editable), (not selected, editable).
             */
            fun buildData(groups: List<GroupBean>): MutableList<GroupDataWrapper> {
                val groupDataList = mutableListOf<GroupDataWrapper>()
                groups.forEachIndexed { index, group ->
                    groupDataList.add(GroupDataWrapper(group.id,
                            group.collectionName, group.coverImagePath, index == 0,
                            index != 0, group.videos))
                }
                return groupDataList
            }

            /**
             * Uses the default selected = false and sets enableEdit to true, so a converted group
             * is never preselected.
             */
            fun covert(groupBean: GroupBean): GroupDataWrapper {
                return GroupDataWrapper(groupBean.id, groupBean.collectionName, groupBean.coverImagePath, enableEdit = true, count = groupBean.videos)
            }
        }

        /**
         * Arguments are passed by position in the order name, id, count, cover. The selected and
         * enableEdit flags are not carried over.
         */
        fun covert2VideoGroupBean(): GroupBean {
            return GroupBean(this.groupName, this.id, count, coverImage)
        }
    }
}
