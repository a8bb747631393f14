/*
 * Shows the current user's video favorite groups as a tab strip (favorite_group_view) kept in step
 * with a ViewPager of per-group pages, or an empty layout with a login button when there is no
 * user. Tab clicks move the pager and page changes select the tab, so both views share one
 * position space. getUserFavoriteGroup is the one reload path: it runs on view creation, on login
 * and logout events, after a delete, and on resume when a favorite event has set
 * needRefreshPageWhenResume. Delete and rename go through UserService and touch the local views
 * only after the server responds.
 */
package com.melrevo.qingquvideo.ui.main

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.melrevo.base.view.CommonTipsDialog
import com.melrevo.base.view.Option
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.UserService
import com.melrevo.qingquvideo.base.BaseFragment
import com.melrevo.qingquvideo.bean.GroupBean
import com.melrevo.qingquvideo.common.getCurrentUser
import com.melrevo.qingquvideo.common.login
import com.melrevo.qingquvideo.event.user.LoginEvent
import com.melrevo.qingquvideo.event.user.LogoutEvent
import com.melrevo.qingquvideo.event.video.VideoFavoriteEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.main.home.adapter.FavoriteGroupPagerAdapter
import com.melrevo.qingquvideo.view.GroupView.GroupDataWrapper
import com.melrevo.qingquvideo.view.popwindow.InputBottomWindow

import kotlinx.android.synthetic.main.fragment_favorite.*
import kotlinx.android.synthetic.main.fragment_favorite.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class FavoriteFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_favorite
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered here and unregistered in onDestroyView, so the @Subscribe handlers, which
        // reach into the view through view!!, run only while a view exists.
        EventBus.getDefault().register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.favorite_group_view.setData(ArrayList())
        view.favorite_group_view.setOnItemClickListener { position ->
            favorite_view_pager.setCurrentItem(position, true)
        }
        // Handles a group's more menu. The item is read by position at click time, so its id and
        // name are captured before any request starts.
        view.favorite_group_view.setOnGroupMoreLister { position, action ->
            val item = view.favorite_group_view.getData()[position] as GroupDataWrapper
            if (action == Option.DELETE) {
                CommonTipsDialog(context)
                        .setCancel("取消") { }
                        .setConfirm("确认") {
                            mRxManager.add(UserService.getInstance()
                                    .deleteVideoFavoriteGroup(item.groupName, item.id)
                                    .subscribe(object : BaseResponseSubscriber<String>(true) {
                                        override fun responseOnNext(t: String) {
                                            // The tab and the page are removed at the same
                                            // position so the two lists stay aligned. The list is
                                            // then reloaded with needRefreshFavorites true; for
                                            // example, deleting position 2 first moves the pager
                                            // to 1.
                                            view!!.favorite_group_view.remove(position)
                                            mFavoriteGroupPagerAdapter.remove(position)
                                            view!!.favorite_view_pager.setCurrentItem(position - 1)
                                            getUserFavoriteGroup(true)
                                        }
                                    }))
                        }
                        .setTitle("删除此收藏夹？")
                        .setContent("收藏夹内的视频不会删除")
                        .show()
            } else if (action == Option.EDIT) {
                // The input window is prefilled with the current name, and the callback's s is
                // sent as the new name for the same id.
                InputBottomWindow(activity, item.groupName) { s ->
                    mRxManager.add(UserService.getInstance().saveOrUpdateFavoriteGroup(s, item.id)
                            .subscribe(object : BaseResponseSubscriber<Int>(true) {
                                override fun responseOnNext(t: Int) {
                                    // The group is looked up again by id when the response comes
                                    // back, since its position may have changed meanwhile.
                                    val data = view!!.favorite_group_view.getData()
                                    val index = data.indexOfFirst { (it as? GroupDataWrapper)?.id == item.id }
                                    // If the group is gone by then, indexOfFirst gave -1 and the
                                    // local rename is dropped.
                                    if (index >= 0) {
                                        val itemData = data[index] as GroupDataWrapper
                                        itemData.groupName = s
                                        view!!.favorite_group_view.notifyDataChanged(index)
                                    }
                                }
                            }))
                }.show()
            }
        }

        mFavoriteGroupPagerAdapter = FavoriteGroupPagerAdapter(childFragmentManager, favorite_view_pager, ArrayList())
        // Keeps up to three pages on each side of the current one attached, so nearby groups are
        // not rebuilt when switching.
        favorite_view_pager.offscreenPageLimit = 3
        favorite_view_pager.adapter = mFavoriteGroupPagerAdapter
        favorite_view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Mirrors pager swipes into the tab strip. Together with the item click listener, this
            // keeps both views on the same position.
            override fun onPageSelected(position: Int) {
                favorite_group_view.selectPosition(position, true)
            }
        })
        favorite_login_button.setOnClickListener {
            login()
        }
        getUserFavoriteGroup()
    }

    internal lateinit var mFavoriteGroupPagerAdapter: FavoriteGroupPagerAdapter

    private var needRefreshPageWhenResume = false

    /**
     * needRefreshFavorites makes every page fragment the adapter has cached reload its videos
     * after the group list is replaced.
     */
    internal fun getUserFavoriteGroup(needRefreshFavorites: Boolean = false) {
        getCurrentUser()?.let {
            favorite_view_pager.visibility = View.VISIBLE
            empty_favorite_layout.visibility = View.GONE
            mRxManager.add(UserService.getInstance().loadUserVideoFavoriteGroups(it.uid)
                    .subscribe(object : BaseResponseSubscriber<List<GroupBean>>() {
                        override fun responseOnNext(t: List<GroupBean>) {
                            // The tab strip is hidden for zero or one group, but the pager stays
                            // visible.
                            if (t.size <= 1) {
                                view!!.favorite_group_container.visibility = View.GONE
                            } else {
                                view!!.favorite_group_container.visibility = View.VISIBLE
                            }

                            val favoriteGroupView = view!!.favorite_group_view
                            val selectedItem = favoriteGroupView.currentSelectedItem()
                            // keep the previously selected group selected; -1 if it no longer exists
                            val index = if (selectedItem != null) t.indexOf(t.firstOrNull { it.id == selectedItem.id }) else 0
                            val wrapperData = GroupDataWrapper.buildData(t)
                            if (index >= 0) {
                                wrapperData.forEachIndexed { position, groupDataWrapper ->
                                    groupDataWrapper.selected = position == index
                                }
                            }
                            favoriteGroupView.setData(wrapperData)

                            // The adapter gets the GroupBean list in the same order as the
                            // wrappers, so tab and page positions match.
                            mFavoriteGroupPagerAdapter.setNewData(t)
                            favorite_view_pager.setCurrentItem(index, false)

                            if (needRefreshFavorites){
                                for (i in 0 until mFavoriteGroupPagerAdapter.count){
                                    val fragment = mFavoriteGroupPagerAdapter.getCachedFragmentByPosition(i)
                                    fragment?.requestFavoriteVideos(true)
                                }
                            }
                        }
                    }))
        }

        // Without a user, both lists are cleared and the empty layout with the login button
        // replaces the pager.
        if (getCurrentUser() == null) {
            view!!.favorite_group_container.visibility = View.GONE
            view!!.favorite_view_pager.visibility = View.GONE
            view!!.empty_favorite_layout.visibility = View.VISIBLE
            view!!.favorite_group_view.setData(ArrayList())
            mFavoriteGroupPagerAdapter.setNewData(ArrayList())
        }
    }

    override fun onResume() {
        super.onResume()
        refreshCurrentPageIfNecessary()
    }

    /**
     * Uses the flag set by onFavoriteNewVideo: it runs one full reload with page refresh, then
     * clears the flag so later resumes skip the reload.
     */
    fun refreshCurrentPageIfNecessary() {
        if (needRefreshPageWhenResume) {
            getUserFavoriteGroup(true)
            needRefreshPageWhenResume = false
        }
    }

    @Subscribe
    fun onFavoriteNewVideo(favoriteEvent: VideoFavoriteEvent) {
        // Defers the refresh to the next resume. Events that arrive before mIsInitData is set, or
        // that have another type, are ignored.
        if (mIsInitData && favoriteEvent.type == 1) {
            needRefreshPageWhenResume = true
        }
    }

    @Subscribe
    fun onLogin(loginEvent: LoginEvent) {
        getUserFavoriteGroup()
    }

    @Subscribe
    fun onLogout(logoutEvent: LogoutEvent) {
        // Drops any pending deferred refresh, because the reload that follows shows the logged-out
        // state.
        needRefreshPageWhenResume = false
        getUserFavoriteGroup()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

}
