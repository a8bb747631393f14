/*
 * Lets the user pick a favorite group for a video and then favorites the video into it. The video
 * and its current group arrive as a parcelable intent extra, and the user's groups are loaded into
 * a two-column grid where the current group gets a distinct check icon. Tapping a group and
 * creating a new one in a bottom input window both end in add2FavoriteGroup, which sends the
 * request and closes the screen on success.
 */
package com.melrevo.qingquvideo.ui

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.api.UserService
import com.melrevo.qingquvideo.base.BaseActivity
import com.melrevo.qingquvideo.bean.FavoriteGroupResultBean
import com.melrevo.qingquvideo.bean.GroupBean
import com.melrevo.qingquvideo.common.getCurrentUser
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.http.RxManager
import com.melrevo.qingquvideo.ui.main.home.adapter.GridBorderDecoration
import com.melrevo.qingquvideo.view.NavigationTitleBar
import com.melrevo.qingquvideo.view.popwindow.InputBottomWindow

import imageloader.libin.com.images.loader.ImageLoader

class FavoriteGroupChooseActivity : BaseActivity() {
    /**
     * Resolves lazily to the base class's mRxManager, which the create flow uses directly, so both
     * names add subscriptions to the same manager.
     */
    private val rxManager: RxManager by lazy { mRxManager }
    /**
     * Null when the extra is absent; the video id then falls back to 0 and no cell gets the
     * checked icon.
     */
    private var favoriteGroupResultBean: FavoriteGroupResultBean? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_favorite_group_choose
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<NavigationTitleBar>(R.id.choose_favorite_group_navigation_bar).setBackClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
        favoriteGroupResultBean = intent.getParcelableExtra("favoriteGroupResultBean")
        findViewById<FrameLayout>(R.id.favorite_group_choose_create).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The window starts with an empty string, and its callback receives the entered
                // group name as it, which is saved first and then used for the favorite request.
                val inputWindow = InputBottomWindow(this@FavoriteGroupChooseActivity, "") {
                    showLoadingDialog(true)
                    mRxManager.add(UserService.getInstance().saveOrUpdateFavoriteGroup(it).subscribe(object : BaseResponseSubscriber<Int>(true) {
                        override fun responseOnNext(t: Int) {
                            showLoadingDialog(false)
                            // The new group is built from the entered name and the id the server
                            // returned, so the video goes straight into it without reloading the
                            // list.
                            val groupBean = GroupBean(it, t)
                            add2FavoriteGroup(groupBean)
                        }
                    }))

                }
                inputWindow.show()
            }
        })
        // Since adapter is lateinit, it must be assigned here, before the load callback and the
        // item click listener below use it.
        adapter = FavoriteGroupListAdapter(R.layout.layout_item_favorite_group, mutableListOf<GroupBean>())
        findViewById<RecyclerView>(R.id.choose_favorite_group_list).layoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.choose_favorite_group_list).adapter = adapter
        findViewById<RecyclerView>(R.id.choose_favorite_group_list).addItemDecoration(GridBorderDecoration(CommonUtil.dip2px(this@FavoriteGroupChooseActivity, 3f)))
        // Without a current user no groups load and the grid stays empty, leaving only the create
        // option.
        getCurrentUser()?.let {
            rxManager.add(UserService.getInstance().loadUserVideoFavoriteGroups(it.uid).subscribe(object : BaseResponseSubscriber<List<GroupBean>>(true) {
                override fun responseOnNext(t: List<GroupBean>) {
                    adapter.setNewData(t)
                }
            }))
        }
        adapter.setOnItemClickListener { adapter, view, position ->
            val item = adapter.getItem(position)
            add2FavoriteGroup(item as GroupBean)
        }
    }

    /**
     * Sends the video id (0 if no bean was passed), the pageSource extra and the chosen group's
     * id; only a successful response shows the toast and finishes.
     */
    fun add2FavoriteGroup(selectedGroupBean: GroupBean) {
        rxManager.add(RequestService.getInstance().favoriteVideo(favoriteGroupResultBean?.videoId ?: 0,
                intent.getStringExtra("pageSource"), selectedGroupBean.id).subscribe(object : BaseResponseSubscriber<FavoriteGroupResultBean>(true) {
            override fun responseOnNext(t: FavoriteGroupResultBean) {
                val toast = Toast.makeText(this@FavoriteGroupChooseActivity, "添加到收藏夹成功！", Toast.LENGTH_SHORT)
                toast.show()
                finish()
            }
        }))
    }

    inner class FavoriteGroupListAdapter(layoutResId: Int, data: List<GroupBean>)
        : BaseQuickAdapter<GroupBean, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: GroupBean) {
            helper.setText(R.id.favorite_group_name, item.collectionName)
            helper.setText(R.id.favorite_group_video_count, item.videos.toString() + "个视频")
            ImageLoader.with(mContext).placeHolder(R.mipmap.pic_default_p_b)
                    .url(item.coverImagePath).into(helper.getView<View>(R.id.favorite_group_video_cover))
            // As an inner class the adapter reads the activity's bean to mark the video's current
            // group: with a bean id of 5, the cell whose id is 5 gets icon_set_up_x and every
            // other cell gets icon_set_up_w.
            if (favoriteGroupResultBean != null && favoriteGroupResultBean!!.id == item.id) {
                helper.setImageResource(R.id.favorite_group_video_check_icon, R.mipmap.icon_set_up_x)
            } else {
                helper.setImageResource(R.id.favorite_group_video_check_icon, R.mipmap.icon_set_up_w)
            }
        }

    }

    private lateinit var adapter: FavoriteGroupListAdapter
}
