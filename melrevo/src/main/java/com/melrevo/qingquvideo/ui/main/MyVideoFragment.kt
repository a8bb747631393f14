/*
 * Shows the logged-in user's video collections as a group strip (GroupView) above a ViewPager with
 * one page per collection, and keeps the two in step: a strip click moves the pager and a selected
 * page moves the strip selection. requestVideoGroups loads the list from UserService and replaces
 * the strip data and the pager data together. EventBus handlers for login, logout, new groups,
 * emptied groups, refresh requests and sent videos either patch both sides at matching indexes or
 * reload. Video playback is released before the shown page or the data changes, so no player keeps
 * running for a page that is gone.
 */
package com.melrevo.qingquvideo.ui.main

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import android.support.v4.view.ViewPager
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.melrevo.base.view.AppBarStateChangeListener
import com.melrevo.base.view.CommonTipsDialog
import com.melrevo.base.view.Option
import com.melrevo.base.view.swipetoload.OnRefreshListener
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.UserService
import com.melrevo.qingquvideo.base.BaseFragment
import com.melrevo.qingquvideo.bean.GroupBean
import com.melrevo.qingquvideo.common.checkLogin
import com.melrevo.qingquvideo.common.currentUser
import com.melrevo.qingquvideo.common.enterUploadVideoActivity
import com.melrevo.qingquvideo.common.isLogin
import com.melrevo.qingquvideo.common.login
import com.melrevo.qingquvideo.event.RefreshVideoGroupEvent
import com.melrevo.qingquvideo.event.VideoGroupEmptyEvent
import com.melrevo.qingquvideo.event.VideoSendEvent
import com.melrevo.qingquvideo.event.user.CreateNewVideoGroupEvent
import com.melrevo.qingquvideo.event.user.LoginEvent
import com.melrevo.qingquvideo.event.user.LogoutEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.main.home.adapter.MyVideoVideoPagerAdapter
import com.melrevo.qingquvideo.view.GroupView
import com.melrevo.qingquvideo.view.popwindow.InputBottomWindow
import kotlinx.android.synthetic.main.fragment_my_video.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * 我{我的视频}
 */
class MyVideoFragment : BaseFragment(), OnRefreshListener {

    /**
     * Assigned in onViewCreated, so any use must come after that point in the view lifecycle.
     */
    private lateinit var mMyVideoPagerAdapter: MyVideoVideoPagerAdapter

    override fun getLayoutId() = R.layout.fragment_my_video

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registered here and unregistered in onDestroyView, so each view instance registers once;
        // EventBus throws if the same subscriber is registered twice.
        EventBus.getDefault().register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts the strip with an empty list; the real groups arrive later through
        // requestVideoGroups.
        my_video_group_view.setData(arrayListOf())
        my_video_group_view.setOnItemClickListener { position ->
            my_video_viewPager.setCurrentItem(position, true)
        }
        // With more than one group the strip is shown; with exactly one it is hidden and
        // empty_line is shown. Zero groups swaps the pager for the empty layout. Example: size 1
        // hides the strip, shows empty_line and keeps the pager visible.
        my_video_group_view.setOnGroupSizeChanged { size ->
            when {
                size > 1 -> {
                    my_video_group_container.visibility = View.VISIBLE
                    empty_line.visibility = View.GONE
                }
                else -> {
                    my_video_group_container.visibility = View.GONE
                    empty_line.visibility = View.VISIBLE
                }
            }
            // When there are no groups, the empty layout shows a text to logged-in users and a
            // login button to everyone else.
            if (size == 0) {
                empty_video_layout.visibility = View.VISIBLE
                if (isLogin()) {
                    empty_video_text.visibility = View.VISIBLE
                    my_video_login_button.visibility = View.GONE
                } else {
                    my_video_login_button.visibility = View.VISIBLE
                    empty_video_text.visibility = View.GONE
                }
                my_video_viewPager.visibility = View.GONE
            } else {
                empty_video_layout.visibility = View.GONE
                my_video_viewPager.visibility = View.VISIBLE
            }
        }
        my_video_login_button.setOnClickListener {
            login()
        }
        // index is a position in the strip data; pager pages use the same positions, so every
        // change below is applied to both at that index.
        my_video_group_view.setOnGroupMoreLister { index, option ->
            val groupData = my_video_group_view.getData()[index]
            when (option) {
                Option.DELETE -> {
                    CommonTipsDialog(context)
                        .setCancel("取消") {}
                        .setConfirm("确认") {
                            mRxManager.add(
                                UserService.instance.deleteVideoCollection(
                                    groupData.groupName,
                                    groupData.id
                                )
                                    .subscribe(object : BaseResponseSubscriber<String>() {
                                        override fun responseOnNext(t: String) {
                                            // Releases playback only when the deleted group is the
                                            // one on screen, because that page's player is about
                                            // to be removed.
                                            if (index == my_video_group_view.currentSelectedPosition()) {
                                                GSYVideoManager.releaseAllVideos()
                                            }
                                            // Removes from the strip and the adapter at the same
                                            // index so their positions stay aligned.
                                            my_video_group_view.remove(index)
                                            mMyVideoPagerAdapter.remove(index)
                                            // Moves to the page before the removed one. Example:
                                            // deleting index 3 shows page 2.
                                            my_video_viewPager.setCurrentItem(index - 1)
                                        }

                                        override fun responseOnError(message: String) {
                                            super.responseOnError(message)
                                            Toast.makeText(
                                                this@MyVideoFragment.activity,
                                                message + "",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    })
                            )
                        }
                        .setTitle("删除此视频集？")
                        .setContent("视频集内的视频不会删除")
                        .show()
                }
                Option.EDIT -> {
                    // Opens the input with the current name filled in; the callback receives the
                    // new name as `it`.
                    InputBottomWindow(
                        activity,
                        groupData.groupName,
                        {
                            mRxManager.add(
                                UserService.instance.saveOrUpdateVideoCollection(
                                    it,
                                    groupData.id
                                )
                                    .subscribe(object : BaseResponseSubscriber<Int>() {
                                        override fun responseOnNext(t: Int) {
                                            // Here `it` is the name typed into InputBottomWindow
                                            // from the outer lambda, not the Int response `t`.
                                            // The group is looked up again by id, since its
                                            // position may have changed meanwhile.
                                            val position = my_video_group_view.getData().indexOfFirst { group -> group.id == groupData.id }
                                            if (position < 0) return
                                            // Renames the group in place and redraws only that
                                            // strip item and its cached page, without reloading
                                            // the list.
                                            my_video_group_view.getData()[position].groupName = it
                                            my_video_group_view.notifyDataChanged(position)
                                            mMyVideoPagerAdapter.getCachedFragmentByPosition(position)
                                                ?.refreshTitleEntity(it)
                                        }

                                        override fun responseOnError(message: String) {
                                            super.responseOnError(message)
                                            Toast.makeText(
                                                this@MyVideoFragment.activity,
                                                message + "",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    })
                            )
                        }).show()
                }
                else -> {}
            }
        }
        // Starts with no pages; requestVideoGroups fills the adapter through setNewData.
        mMyVideoPagerAdapter = MyVideoVideoPagerAdapter(
            childFragmentManager,
            my_video_viewPager,
            arrayListOf()
        )
        // Keeps up to three pages on each side of the current page alive. Lookups through
        // getCachedFragmentByPosition are null-checked throughout.
        my_video_viewPager.offscreenPageLimit = 3
        my_video_viewPager.adapter = mMyVideoPagerAdapter
        my_video_viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Mirrors the page change into the strip so both always show the same group. Playback
            // stops on a page switch unless a player is in full-screen state.
            override fun onPageSelected(position: Int) {
                my_video_group_view.selectPosition(position, true)
                if (!GSYVideoManager.isFullState(activity)) {
                    GSYVideoManager.releaseAllVideos()
                }
            }
        })
        // Upload requires a login, and the currently selected group is passed along as the upload
        // target.
        choose_video_container.setOnClickListener {
            if (checkLogin(activity)) {
                GSYVideoManager.releaseAllVideos()
                enterUploadVideoActivity(activity, my_video_group_view.currentSelectedItem())
            }
        }
        my_video_app_bar_layout.addOnOffsetChangedListener(object : AppBarStateChangeListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: Int) {
                // Pull-to-refresh is enabled only when the app-bar listener reports state 0 and is
                // disabled for every other state.
                swipe_layout.setRefreshEnabled(state == 0)
            }

        })
        swipe_layout.setOnRefreshListener(this)
        // When logged out nothing is loaded, so the logged-out empty-state buttons are set
        // directly here.
        if (isLogin()) {
            requestVideoGroups()
        } else {
            my_video_login_button.visibility = View.VISIBLE
            empty_video_text.visibility = View.GONE
        }
    }

    /**
     * refreshVideoList is true only for pull-to-refresh and for refresh events that ask for it. In
     * that mode the current selection is kept, the spinner is stopped on success, and cached pages
     * reload their videos.
     */
    private fun requestVideoGroups(refreshVideoList: Boolean = false) {
        // Loads only when a user exists; the null case is handled by the block that follows.
        currentUser?.run {
            mRxManager.add(
                UserService.instance.loadUserVideoCollections(uid)
                    .subscribe(object : BaseResponseSubscriber<List<GroupBean>>() {
                        override fun responseOnNext(t: List<GroupBean>) {
                            // Stays null unless refreshing, so defaultPosition falls back to 0
                            // through the elvis operator. Example: the selected id is 7 and the
                            // new ids are [3, 7, 9], so defaultPosition is 1.
                            var selectedItem: GroupView.GroupDataWrapper? = null
                            if (refreshVideoList) {
                                selectedItem = my_video_group_view.currentSelectedItem()
                                swipe_layout.setRefreshing(false)
                            }
                            // -1 when the previously selected group no longer exists
                            val defaultPosition = selectedItem?.let { item ->
                                t.indexOfFirst {
                                    it.id == item.id
                                }
                            } ?: 0
                            val dataWrapper =
                                GroupView.GroupDataWrapper.buildData(t)
                            // When the old selection is gone (-1), the selection flags set by
                            // buildData are left unchanged.
                            if (defaultPosition >= 0) {
                                dataWrapper.forEachIndexed { index, groupDataWrapper ->
                                    groupDataWrapper.selected = index == defaultPosition
                                }
                            }
                            // Releases playback before the data is replaced, since the old pages
                            // are discarded.
                            GSYVideoManager.releaseAllVideos()
                            // Fills the strip, then the adapter, then moves the pager without
                            // animation, so the pager jumps to a page that exists in the new data.
                            my_video_group_view.setData(dataWrapper)
                            mMyVideoPagerAdapter.setNewData(t)
                            my_video_viewPager.setCurrentItem(defaultPosition, false)
                            if (refreshVideoList) {
                                // Indexes t by adapter position, so this relies on setNewData
                                // leaving one page per entry of t. Pages that are not cached are
                                // skipped.
                                for (i in 0 until mMyVideoPagerAdapter.count) {
                                    val myVideoVideoFragment =
                                        mMyVideoPagerAdapter.getCachedFragmentByPosition(i)
                                    myVideoVideoFragment?.run {
                                        refreshFromPage(t[i])
                                    }
                                }
                            }
                        }

                        // Stops the spinner on failure too, so the refresh indicator never stays
                        // stuck after an error.
                        override fun responseOnError(message: String) {
                            super.responseOnError(message)
                            Toast.makeText(this@MyVideoFragment.activity, "$message", Toast.LENGTH_SHORT).show()
                            swipe_layout.setRefreshing(false)
                        }

                    })
            )
        }
        // Without a user there is nothing to load: the user gets a login prompt and any running
        // refresh is stopped.
        currentUser ?: run {
            Toast.makeText(activity, "请先登陆哦～", Toast.LENGTH_SHORT).show()
            swipe_layout.setRefreshing(false)
        }
    }

    @Subscribe
    public fun logoutEvent(logoutEvent: LogoutEvent) {
        // Expands the app bar and empties both the strip and the adapter so no data from the old
        // account remains.
        my_video_app_bar_layout.setExpanded(true)
        my_video_group_view.setData(arrayListOf())
        mMyVideoPagerAdapter.setNewData(arrayListOf())
    }

    @Subscribe
    public fun loginEvent(loginEvent: LoginEvent) {
        // Switches to the logged-in empty state before loading, so an empty result shows the text
        // instead of the login button.
        empty_video_text.visibility = View.VISIBLE
        my_video_login_button.visibility = View.GONE
        requestVideoGroups()
    }

    @Subscribe
    public fun onCreateNewVideoGroupEvent(createNewVideoGroupEvent: CreateNewVideoGroupEvent) {
        // If groups are already shown, the new group is inserted at position 1 in both the strip
        // and the adapter, and position 0 stays where it is. Otherwise the full list is reloaded.
        if (empty_video_layout.visibility != View.VISIBLE && !my_video_group_view.getData().isEmpty()) {
            my_video_group_view.addData(
                1,
                GroupView.GroupDataWrapper.covert(createNewVideoGroupEvent.groupBean)
            )
            mMyVideoPagerAdapter.add(1, createNewVideoGroupEvent.groupBean)
        } else {
            requestVideoGroups()
        }
    }

    @Subscribe
    public fun onVideoGroupEmptyEvent(videoGroupEmptyEvent: VideoGroupEmptyEvent) {
        // Clears the cover of every group whose id matches, and redraws each one.
        my_video_group_view.getData().forEachIndexed { index, groupDataWrapper ->
            if (groupDataWrapper.id == videoGroupEmptyEvent.groupId) {
                groupDataWrapper.coverImage = ""
                my_video_group_view.notifyDataChanged(index)
            }
        }
    }

    @Subscribe
    public fun onRefreshVideoGroupEvent(refreshVideoGroupEvent: RefreshVideoGroupEvent) {
        requestVideoGroups(refreshVideoGroupEvent.refreshVideoList)
    }

    @Subscribe
    public fun onVideoSendEvent(videoSendEvent: VideoSendEvent) {
        // When nothing is shown yet, a reload picks up the new video. Otherwise the groups already
        // loaded are patched in place.
        if (empty_video_layout.visibility == View.VISIBLE || my_video_group_view.getData().isEmpty()) {
            requestVideoGroups()
        } else {
            // Acts on the target group and on the group at index 0. A cover is set only for a
            // group whose count is 0, only the target is selected, and each of these groups gets
            // the video inserted into its cached page. Example: the target at index 2 means
            // indexes 0 and 2 receive insertVideo and index 2 is selected.
            my_video_group_view.getData().forEachIndexed { index, groupDataWrapper ->
                if (groupDataWrapper.id == videoSendEvent.videoGroupId || index == 0) {
                    if (groupDataWrapper.count == 0) {
                        groupDataWrapper.coverImage = videoSendEvent.videoBean.coverImg?.coverImgPath
                        my_video_group_view.notifyDataChanged(index)
                    }
                    if (groupDataWrapper.id == videoSendEvent.videoGroupId) {
                        my_video_group_view.selectPosition(index, false)
                        my_video_viewPager.setCurrentItem(index, false)
                    }
                    mMyVideoPagerAdapter.getCachedFragmentByPosition(index)?.run {
                        insertVideo(videoSendEvent.videoBean)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Mirrors the register call in onCreateView, so events stop reaching this fragment once
        // its views are gone.
        EventBus.getDefault().unregister(this)
    }

    override fun onRefresh() {
        // Called by swipe_layout. Playback is released, then the list is reloaded in refresh mode,
        // which keeps the selection and stops the spinner.
        GSYVideoManager.releaseAllVideos()
        requestVideoGroups(true)
    }
}
