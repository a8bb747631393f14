/*
 * A full-screen popup over a translucent black backdrop shows the categories in a 4-column grid,
 * and items can be dragged to a new order. The close icon, a tap on the backdrop and a tap on a
 * category all go through the overridden dismiss. That method plays an exit animation and only
 * then calls close. close reports the tapped category (null if none was tapped) and the window's
 * category list to the callback, then really closes the window. showAtLocation plays the matching
 * entry animation.
 */
package com.melrevo.qingquvideo.view.popwindow

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.bean.VideoCategoryBean
import com.melrevo.qingquvideo.ui.main.home.adapter.WindowVideoCategoryAdapter

class VideoCategoryWindow(context: Context, categories:List<VideoCategoryBean>, currentCategory:String, callBack: CallBack) : PopupWindow(context) {
    interface CallBack {
        fun onResult(selectedCategory: VideoCategoryBean?,currentCategories: List<VideoCategoryBean>)
    }
    private val mCallBack: CallBack
    /**
     * The window's own ArrayList, filled from the passed list; it backs the adapter and is what
     * close hands back to the callback.
     */
    private var mVideoCategories = ArrayList<VideoCategoryBean>()
    private lateinit var mCategoryList: RecyclerView
    private lateinit var mAdapter: WindowVideoCategoryAdapter
    private var mCurrentCategory=""
    private val mContext: Context
    /**
     * Stays null unless an item is tapped, so the callback can tell a plain close from a
     * selection.
     */
    private var mSelectedVideoCategoryBean: VideoCategoryBean? =null
    private lateinit var mContentView:RelativeLayout
    init {
        this.mCallBack = callBack
        mVideoCategories.addAll(categories)
        mCurrentCategory=currentCategory
        mContext = context
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rootView = inflater.inflate(R.layout.layout_window_video_category, null);
        // Inner panel; the empty click listener set on it below keeps taps on the panel from
        // reaching the backdrop's dismiss.
        mContentView=rootView.findViewById(R.id.sort_category_content_container)
        mCategoryList=rootView.findViewById(R.id.window_category_list)
        val categoryClose: ImageView =rootView.findViewById(R.id.category_window_close)
        categoryClose.setOnClickListener {
            dismiss()
        }



        setContentView(rootView)
        this.width = ViewGroup.LayoutParams.MATCH_PARENT
        this.height = ViewGroup.LayoutParams.MATCH_PARENT
        this.isFocusable = true
        // Opaque black with alpha 150 of 255 gives the dimmed, see-through backdrop.
        val dw = ColorDrawable(-0x1000000)
        dw.alpha = 150 // 透明度
        this.setBackgroundDrawable(dw)
        // Taps that land on the root view outside the inner panel close the window.
        this.contentView.setOnClickListener(View.OnClickListener {
            dismiss()
        })
        // swallow clicks on the content so they don't dismiss the window
        mContentView.setOnClickListener(
                View.OnClickListener {
                })
        // init data
        mAdapter = WindowVideoCategoryAdapter(R.layout.layout_item_window_category, mVideoCategories,mCurrentCategory)
        mCategoryList.adapter = mAdapter
        mCategoryList.layoutManager = GridLayoutManager(mContext, 4)
        val itemTouchHelperCallback = ItemDragAndSwipeCallback(mAdapter)
        val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchHelper.attachToRecyclerView(mCategoryList)
        // Drag starts from the toggle_view child of each item.
        mAdapter.enableDragItem(itemTouchHelper, R.id.toggle_view, true)
        mAdapter.setOnItemClickListener { adapter, view, position ->
            mSelectedVideoCategoryBean=mVideoCategories[position]
            this@VideoCategoryWindow.dismiss()
        }
    }

    /**
     * Does not close at once: the window stays open until the exit animation finishes and close
     * runs.
     */
    override fun dismiss() {
        var animation = AnimationUtils.loadAnimation(mContext, R.anim.top_bottom_out);
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                // Posts close so it runs after the animation callback returns, instead of tearing
                // the window down from inside it.
                Handler().post {
                    close()
                }
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        });
        this.contentView.startAnimation(animation);
    }
    /**
     * The callback fires first, then super.dismiss closes the PopupWindow itself.
     */
    internal fun close() {
        mCallBack.onResult(mSelectedVideoCategoryBean,mVideoCategories)
        super.dismiss()
    }

    override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
        // With no content view set, the window is not shown at all.
        if (contentView != null) {
            this.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            contentView.startAnimation(AnimationUtils.loadAnimation(
                    mContext, R.anim.top_bottom_in
            ));
            super.showAtLocation(parent, gravity, x, y);
        }
    }
}
