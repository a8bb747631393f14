/*
 * Shows one user's home page: a header with avatar, counts, VIP badge and follow/subscribe
 * controls, above a pager of that user's videos with a two-way sort toggle. onCreate reads the
 * target uid from the launch intent and requests the header. When the header arrives,
 * initViewPager wires the app bar and loads the collections that build the adapter, and
 * setUserInfoDisplay fills the header views. userMainHeaderBean is the shared state: follow and
 * subscribe events from EventBus change it and restyle the buttons. Registration happens in
 * onCreate and is undone in onDestroy.
 */
package com.cytelix.piaoquanvideoplus.activity.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat

import com.google.android.material.appbar.AppBarLayout
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.adapter.UserMainViewPagerAdapter
import com.cytelix.piaoquanvideoplus.api.UserService
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.bean.GroupBean
import com.cytelix.piaoquanvideoplus.bean.UserMainHeaderBean
import com.cytelix.piaoquanvideoplus.common.FollowedEvent
import com.cytelix.piaoquanvideoplus.common.UserMainPageVideoSortEvent
import com.cytelix.piaoquanvideoplus.common.UserSubscribeEvent
import com.cytelix.piaoquanvideoplus.common.getRxManager
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader
import com.cytelix.piaoquanvideoplus.util.getCurrentUser
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.view.AppBarStateChangeListener
import com.cytelix.piaoquanvideoplus.view.swipetoload.OnRefreshListener

import kotlinx.android.synthetic.main.activity_user_main_page.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class UserMainPageActivity : BaseActivity(), OnRefreshListener {

    /**
     * Written by the app bar listener. It is read there to toggle the title-bar views, and by the
     * sort click to expand the bar first.
     */
    private var appBarState = 0 //1是折叠
    /**
     * -1 marks a missing extra, and onCreate closes the page on it.
     */
    internal var targetUid = -1
    internal var fromVideoId = 0
    private var sortType = 1
    private var userMainHeaderBean: UserMainHeaderBean? = null
    /**
     * Assigned only when the collections response arrives, so onRefresh depends on that response
     * having already come back.
     */
    private lateinit var userMainViewPagerAdapter: UserMainViewPagerAdapter

    override fun getLayoutId(): Int {
        return R.layout.activity_user_main_page
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        // Both extras are written by launchActivity with the same keys and matching defaults.
        targetUid = intent.getIntExtra(KEY_TARGET_UID, -1)
        fromVideoId = intent.getIntExtra(KEY_FROM_VIDEO_ID, 0)
        if (targetUid == -1) {
            ToastUtil.showToast("用户Id异常")
            finish()
            return
        }
        user_page_back.setOnClickListener { finish() }
        swipe_layout.setOnRefreshListener(this)
        requestUserInfoAndInitViewPagerIfNecessary()
        // Pull-to-refresh is turned off, so onRefresh only runs if refresh is enabled again
        // somewhere.
        swipe_layout.isRefreshEnabled = false
    }

    /**
     * Each header response runs initViewPager again, rebuilding the adapter. The page fragment
     * currently shown is then reloaded with requestData(true).
     */
    override fun onRefresh() {
        requestUserInfoAndInitViewPagerIfNecessary()
        // Null when no fragment is cached for the current position; the safe call then skips the
        // reload.
        val cachedFragmentByPosition = userMainViewPagerAdapter.getCachedFragmentByPosition(user_main_video_viewPager.currentItem)
        cachedFragmentByPosition?.requestData(true)
    }

    fun setPageRefreshStatus(isRefreshing: Boolean) {
        swipe_layout.isRefreshing = isRefreshing
    }

    fun hidePageLoading() {
        loading_page.visibility = View.GONE
    }

    private fun initViewPager(headerBean: UserMainHeaderBean) {
        my_video_app_bar_layout.addOnOffsetChangedListener(object : AppBarStateChangeListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: Int) {
                appBarState = state
                if (appBarState == 1) {
                    user_main_page_title_nick.visibility = View.VISIBLE
                    // The follow button shows only when the user is not followed and the viewer is
                    // not the page owner; a logged-out viewer counts as not the owner. Example:
                    // not followed, no current user, so VISIBLE.
                    user_main_page_title_follow_button.visibility = if (!headerBean.isFollowed) (if (getCurrentUser() != null && getCurrentUser()!!.uid == headerBean.uid) View.GONE else View.VISIBLE) else View.GONE
                    // The subscribe button shows only when followed, on someone else's page, and
                    // subscribeStatus is not 1. Example: followed, other user, status 1, so GONE.
                    user_main_page_title_subscribe_button.visibility = if (headerBean.isFollowed) (if (getCurrentUser() != null && getCurrentUser()!!.uid == headerBean.uid) View.GONE else (if (headerBean.subscribeStatus == 1) View.GONE else View.VISIBLE)) else View.GONE
                } else {
                    // Expanded or in-between states hide all three title views, so the title nick
                    // being visible means the bar is collapsed.
                    user_main_page_title_nick.visibility = View.GONE
                    user_main_page_title_follow_button.visibility = View.GONE
                    user_main_page_title_subscribe_button.visibility = View.GONE
                }

            }
        })
        mRxManager.add(UserService.getInstance().loadUserVideoCollections(targetUid).subscribe(object : BaseResponseSubscriber<List<GroupBean>>(true) {
            override fun responseOnNext(t: List<GroupBean>) {
                // Only the first group is handed to the adapter, so t must hold at least one
                // element.
                val list = mutableListOf(t[0])
                userMainViewPagerAdapter = UserMainViewPagerAdapter(headerBean, supportFragmentManager, user_main_video_viewPager, list)
                // Keeps up to three pages on each side of the current one alive.
                user_main_video_viewPager.offscreenPageLimit = 3
                user_main_video_viewPager.adapter = userMainViewPagerAdapter
                user_main_video_viewPager.addOnPageChangeListener(UserMainPageChangeListener())
            }
        }))
        // Expands a collapsed bar first. It then flips sortType between 1 and 2 (any other value
        // stays as it is), broadcasts the new value, and restyles the toggle.
        sort_layout.setOnClickListener {
            if (appBarState == 1) {
                my_video_app_bar_layout.setExpanded(true, true)
            }
            when (sortType) {
                1 -> sortType = 2
                2 -> sortType = 1
            }
            EventBus.getDefault().post(UserMainPageVideoSortEvent(sortType))
            setSortView()
        }
        // Applies the styling for the starting sortType before any click.
        setSortView()
    }

    /**
     * Swaps page_black/c666666 and c333333/white between the new and hot halves. With sortType 1,
     * hot gets the c333333 background and white text.
     */
    private fun setSortView() {
        if (sortType == 1) {
            sort_new.setBackgroundColor(ContextCompat.getColor(this, R.color.page_black))
            sort_new_text.setTextColor(ContextCompat.getColor(this, R.color.c666666))
            sort_hot.setBackgroundColor(ContextCompat.getColor(this, R.color.c333333))
            sort_hot_text.setTextColor(ContextCompat.getColor(this, R.color.white))
        } else {
            sort_hot.setBackgroundColor(ContextCompat.getColor(this, R.color.page_black))
            sort_hot_text.setTextColor(ContextCompat.getColor(this, R.color.c666666))
            sort_new.setBackgroundColor(ContextCompat.getColor(this, R.color.c333333))
            sort_new_text.setTextColor(ContextCompat.getColor(this, R.color.white))
        }
    }

    /**
     * A null body is ignored and the screen stays as it was. initViewPager gets the bean directly,
     * while the field must be set before setUserInfoDisplay because that method reads it.
     */
    private fun requestUserInfoAndInitViewPagerIfNecessary() {
        mRxManager.add(UserService.getInstance().getHomepagehead(targetUid).subscribe(object : BaseResponseSubscriber<UserMainHeaderBean>() {
            override fun responseOnNext(t: UserMainHeaderBean?) {
                if (t != null) {
                    initViewPager(t)
                    userMainHeaderBean = t
                    setUserInfoDisplay()
                }
            }
        }))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate so the destroyed activity stops receiving
        // events.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Does nothing until a header response has set the field.
     */
    private fun setUserInfoDisplay() {
        userMainHeaderBean?.let { userMainHeaderBean ->
            ImageLoader.getInstance().displayImage(userMainHeaderBean.avatarUrl, user_main_header_avatar)
            user_main_header_nick.text = userMainHeaderBean.nickName
            fans_count_text.text = Utils.formatCountFor(userMainHeaderBean.fans, "万")
            follow_count_text.text = Utils.formatCountFor(userMainHeaderBean.idols, "万")
            play_count_text.text = userMainHeaderBean.getPlayCountFormatStr()
            user_main_page_title_nick.text = userMainHeaderBean.nickName
            fans_subscribe_count_text.text = Utils.formatCountFor(userMainHeaderBean.otherSubscribes, "万")
            // The VIP badge uses INVISIBLE so it keeps its space, while the description block uses
            // GONE and collapses.
            user_main_header_vip.visibility = if (userMainHeaderBean.vipStatus == 1) View.VISIBLE else View.INVISIBLE
            vip_desc_layout.visibility = if (userMainHeaderBean.vipStatus == 1) View.VISIBLE else View.GONE
            all_video_text.text = "全部视频(${userMainHeaderBean.videos})"
            // The follow button is hidden only when the current user is the page owner.
            follow_button.visibility = if (getCurrentUser() != null && getCurrentUser()!!.uid == userMainHeaderBean.uid) View.GONE else View.VISIBLE
            follow_button.setFollowStatusFromUserMain(userMainHeaderBean.isFollowed, userMainHeaderBean.isBothFollow)
            follow_button.setSubscribeStatus(userMainHeaderBean.isFollowed, userMainHeaderBean.subscribeStatus)
            // The listeners get the same bean instance that onFollowEvent and onUserSubscribeEvent
            // later change.
            follow_button.setFollowClick(FollowClickListener(userMainHeaderBean, this))
            follow_button.subscribeClick = SubscribeClickListener(userMainHeaderBean, this)
            user_main_page_title_follow_button.setOnClickListener(TitleFollowClickListener(userMainHeaderBean, this))
            user_main_page_title_subscribe_button.setOnClickListener(TitleSubscribeClickListener(userMainHeaderBean, this))
        }
    }

    /**
     * Runs only after a header is loaded. The close icon only hides the container and sends no
     * request.
     */
    private fun showRecommendUsers() {
        userMainHeaderBean?.let {
            getRxManager().add(UserService.getInstance().getRecommendUserCard(it.uid, 3, 2, 0, 2).subscribe(RecommendUsersSubscriber(it, this)))
            icon_close_recommend_user.setOnClickListener { user_main_recommend_user_container.visibility = View.GONE }
        }
    }

    /**
     * Events for other uids are ignored. Following shows recommendations and swaps the title
     * follow button for the subscribe button. Unfollowing hides recommendations and does the
     * reverse.
     */
    @Subscribe
    fun onFollowEvent(followedEvent: FollowedEvent) {
        if (userMainHeaderBean != null && userMainHeaderBean!!.uid == followedEvent.targetUid) {
            userMainHeaderBean!!.isFollowed = followedEvent.followed
            follow_button.setFollowStatusFromUserMain(userMainHeaderBean!!.isFollowed, userMainHeaderBean!!.isBothFollow)
            follow_button.setSubscribeStatus(userMainHeaderBean!!.isFollowed, userMainHeaderBean!!.subscribeStatus)
            if (userMainHeaderBean!!.isFollowed) {
                showRecommendUsers()
                user_main_page_title_follow_button.visibility = View.GONE
                // Title buttons are revealed only while the collapsed title is showing and the
                // page is not the viewer's own.
                if (user_main_page_title_nick.visibility == View.VISIBLE && (getCurrentUser() == null || getCurrentUser()!!.uid != userMainHeaderBean!!.uid)) {
                    user_main_page_title_subscribe_button.visibility = View.VISIBLE
                }
            } else {
                user_main_recommend_user_container.visibility = View.GONE
                // Unfollowing clears the local subscription state, so the subscribe button starts
                // from 0 if the user follows again.
                userMainHeaderBean!!.subscribeStatus = 0
                user_main_page_title_subscribe_button.visibility = View.GONE
                if (user_main_page_title_nick.visibility == View.VISIBLE && (getCurrentUser() == null || getCurrentUser()!!.uid != userMainHeaderBean!!.uid)) {
                    user_main_page_title_follow_button.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Keeps the bean's subscribeStatus in step with subscribe actions taken anywhere that post
     * UserSubscribeEvent for this uid.
     */
    @Subscribe
    fun onUserSubscribeEvent(userSubscribeEvent: UserSubscribeEvent) {
        if (userMainHeaderBean != null && userMainHeaderBean!!.uid == userSubscribeEvent.targetUid) {
            userMainHeaderBean!!.subscribeStatus = userSubscribeEvent.subscribeStatus
            follow_button.setSubscribeStatus(userMainHeaderBean!!.isFollowed, userMainHeaderBean!!.subscribeStatus)
            // Status 0 brings the title subscribe button back under the same collapsed,
            // not-own-page rule. Any other value hides it.
            if (userMainHeaderBean!!.subscribeStatus == 0) {
                if (user_main_page_title_nick.visibility == View.VISIBLE && (getCurrentUser() == null || getCurrentUser()!!.uid != userMainHeaderBean!!.uid)) {
                    user_main_page_title_subscribe_button.visibility = View.VISIBLE
                }
            } else {
                user_main_page_title_subscribe_button.visibility = View.GONE
            }
        }
    }
    /**
     * Returns null until the first header response has been handled.
     */
    fun getUserMainHeadBean(): UserMainHeaderBean? {
        return userMainHeaderBean
    }

    companion object {

        private val KEY_TARGET_UID = "targetUid"
        private val KEY_FROM_VIDEO_ID = "fromVideoId"

        /**
         * fromVideoId defaults to 0, which is the same default onCreate uses when reading it.
         */
        fun launchActivity(context: Context, targetUid: Int, fromVideoId: Int = 0) {
            val intent = Intent(context, UserMainPageActivity::class.java)
            intent.putExtra(KEY_TARGET_UID, targetUid)
            intent.putExtra(KEY_FROM_VIDEO_ID, fromVideoId)
            context.startActivity(intent)
        }
    }
}
