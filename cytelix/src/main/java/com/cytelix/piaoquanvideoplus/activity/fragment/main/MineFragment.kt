/*
 * Drives the signed-in user's own profile page. It switches between a login prompt and the profile
 * content according to currentUser, loads header stats, the share count and the first works and
 * likes lists, then builds a three-tab ViewPager. pageViewInit is the entry point on view creation
 * and after login or logout. It starts the requests, and the combined request's callbacks set
 * mPageDataRequested and call initPage to build or refresh the tabs. EventBus handlers adjust the
 * shared counters mVideoCount and mFavoriteCount and the selected tab mTabIndex before calling
 * initPage or refreshPageIfNecessary. Pull-to-refresh, re-clicking the bottom tab, and upload,
 * delete and edit events all funnel into that same refresh path, while tab fragments pull their
 * first data back through getInitData.
 */
package com.cytelix.piaoquanvideoplus.activity.fragment.main

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.google.android.material.appbar.AppBarLayout
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.CommonWebViewActivity
import com.cytelix.piaoquanvideoplus.activity.fragment.MineVideoListFragment
import com.cytelix.piaoquanvideoplus.activity.user.LoginActivity
import com.cytelix.piaoquanvideoplus.activity.user.MineInfoSettingActivity
import com.cytelix.piaoquanvideoplus.adapter.MineTabPagerAdapter
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.api.UserService
import com.cytelix.piaoquanvideoplus.base.BaseFragment
import com.cytelix.piaoquanvideoplus.bean.GroupBean
import com.cytelix.piaoquanvideoplus.bean.MinePageVideoAndFavoriteData
import com.cytelix.piaoquanvideoplus.bean.UserInfoExt
import com.cytelix.piaoquanvideoplus.bean.UserMainHeaderBean
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.AvatarNickUpdateEvent
import com.cytelix.piaoquanvideoplus.common.LoginEvent
import com.cytelix.piaoquanvideoplus.common.LogoutEvent
import com.cytelix.piaoquanvideoplus.common.PROTOCOL_ADDR
import com.cytelix.piaoquanvideoplus.common.PROTOCOL_ADDR_USER
import com.cytelix.piaoquanvideoplus.common.PushSucceedData
import com.cytelix.piaoquanvideoplus.common.VideoDeletedEvent
import com.cytelix.piaoquanvideoplus.common.VideoEditSuccessEvent
import com.cytelix.piaoquanvideoplus.common.VideoSubmitSendEvent
import com.cytelix.piaoquanvideoplus.common.VideoUploadCancelUpdateEvent
import com.cytelix.piaoquanvideoplus.common.hasFavoriteAction
import com.cytelix.piaoquanvideoplus.common.rxManager
import com.cytelix.piaoquanvideoplus.common.upload.VideoUploadManager
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.MidUtils
import com.cytelix.piaoquanvideoplus.util.NetworkUtil
import com.cytelix.piaoquanvideoplus.util.PrefUtils
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.cytelix.piaoquanvideoplus.videocreate.view.MineVideoPushSuccessTipsView
import com.cytelix.piaoquanvideoplus.view.AppBarStateChangeListener
import com.cytelix.piaoquanvideoplus.view.CircularImageView
import com.cytelix.piaoquanvideoplus.view.OnPageChangeListenerAdapter
import com.shuyu.gsyvideoplayer.utils.Debuger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Every MineTabPagerAdapter it creates receives this fragment, and getInitData from
 * MinePageInstance answers with the lists saved from the first load.
 */
class MineFragment : BaseFragment(), MinePageInstance {
    /**
     * Overlay shown after a publish or edit succeeds. showPushSucceedView creates it on demand,
     * and the callback handed to setData sets it back to null, so the next event builds a fresh
     * one.
     */
    var tipsView: MineVideoPushSuccessTipsView? = null


    /**
     * Works-tab count is the server video total plus uploads still in progress. For example, 5
     * published and 2 uploading gives "作品 7". Events add or subtract one, and decrements are
     * clamped at 0.
     */
    private var mVideoCount = 0
    private var mFavoriteCount = 0

    /**
     * Becomes true once the combined works/likes request answers, on success or on error. Until
     * then initPage returns early and most event handlers do nothing.
     */
    private var mPageDataRequested: Boolean = false
    /**
     * Currently shown pager page: 0 works, 1 likes, 2 shares. It is kept across adapter rebuilds
     * so initPage can restore it.
     */
    private var mTabIndex = 0
    /**
     * pageViewInit runs again on login and logout, so the previous offset listener is kept here to
     * be removed before a new one is added; otherwise listeners would stack.
     */
    private var mAppBarOffsetListener: AppBarStateChangeListener? = null
    /**
     * Kept for the same reason as the offset listener: initPage runs on every refresh and removes
     * the previous page listener through this field before adding a new one.
     */
    private var mPageChangeListener: OnPageChangeListenerAdapter? = null

    /**
     * First-load lists handed to tab fragments via getInitData. They are replaced only when the
     * combined request runs with isPageInit true.
     */
    private var initVideos: List<VideoBean> = ArrayList()
    private var initFavoriteVideos: List<VideoBean> = ArrayList()
    private var initShareVideos: List<VideoBean> = ArrayList()


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration follows the view lifecycle because every handler reads views through
        // getView or requireView. Unregistering in onDestroyView stops events from reaching a
        // fragment that has no view.
        EventBus.getDefault().register(this)
        pageViewInit()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }


    /**
     * Maps page types 1, 2 and 3 to the saved works, likes and shares lists, and any other type
     * gets a new empty list. The lists hold whatever the last init load stored, not live data.
     */
    override fun getInitData(pageType: Int): List<VideoBean> {
        return if (pageType == 1) {
            initVideos
        } else if (pageType == 2) {
            initFavoriteVideos
        } else if (pageType == 3) {
            initShareVideos
        } else {
            ArrayList()
        }
    }


    /**
     * fromReLogin is true only from onLogin. It passes isPageInit false to the combined request,
     * so the stored first-load lists are not replaced on that path. Because this runs on every
     * login and logout, each listener it installs either replaces the previous one or is removed
     * first.
     */
    private fun pageViewInit(fromReLogin: Boolean = false) {
        val protocolText = SpannableString(getString(R.string.app_user_protocol))
        // The span covers the whole string, from 0 to its length, so the entire protocol label is
        // underlined.
        protocolText.setSpan(
            UnderlineSpan(),
            0,
            getString(R.string.app_user_protocol).length,
            0
        )
        getView()!!.findViewById<TextView>(R.id.protocol_text).setText(protocolText)
        //一键登录按钮
        getView()!!.findViewById<RelativeLayout>(R.id.login_button)
            .setOnClickListener(View.OnClickListener { LoginActivity.launchActivity(requireActivity(), true, "", true, "speedApp-mine") })
        getView()!!.findViewById<TextView>(R.id.protocol_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                CommonWebViewActivity.launchActivity(activity, "", PROTOCOL_ADDR)
            }
        })
        val userProtocolText = SpannableString(getString(R.string.user_protocol))
        userProtocolText.setSpan(
            UnderlineSpan(),
            0,
            getString(R.string.user_protocol).length,
            0
        )
        getView()!!.findViewById<TextView>(R.id.user_protocol_text).setText(userProtocolText)
        getView()!!.findViewById<TextView>(R.id.user_protocol_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                CommonWebViewActivity.launchActivity(activity, "", PROTOCOL_ADDR_USER)
            }
        })
        getView()!!.findViewById<SwipeRefreshLayout>(R.id.mine_swipe_layout)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // An offline pull is cancelled at once, because no request would be sent to
                    // stop the spinner later.
                    if (!NetworkUtil.isConnected(activity)) {
                        requireView().findViewById<SwipeRefreshLayout>(
                            R.id.mine_swipe_layout
                        ).setRefreshing(false)
                        ToastUtil.showToast("没有网络连接")
                        return
                    }
                    // Pull-to-refresh only stops its spinner until the first page request has
                    // answered (success or error). Before that there are no tabs to refresh.
                    if (pageHasRequested()) {
                        // The spinner is not stopped here. initPage turns it off 500 ms after the
                        // new combined request answers, on success or error.
                        mRxManager.reset()
                        refreshPageIfNecessary()
                    } else {
                        requireView().findViewById<SwipeRefreshLayout>(
                            R.id.mine_swipe_layout
                        ).setRefreshing(false)
                    }
                }
            })
        // 滑动折叠与展开监听器
        mAppBarOffsetListener?.let {
            getView()!!.findViewById<AppBarLayout>(R.id.mine_app_bar_layout).removeOnOffsetChangedListener(it)
        }
        getView()!!.findViewById<AppBarLayout>(R.id.mine_app_bar_layout)
            .addOnOffsetChangedListener(object : AppBarStateChangeListener() {
                override fun onStateChanged(appBarLayout: AppBarLayout?, state: Int) {}
                // AppBarLayout reports offset 0 when fully expanded and negative values while
                // collapsing. Pull-to-refresh is therefore enabled only with the header fully
                // open; for example, offset -120 disables it so a downward drag scrolls the header
                // back instead.
                override fun onAppBarOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
                    super.onAppBarOffsetChanged(appBarLayout, offset)
                    if (requireView().findViewById<View>(
                            R.id.mine_swipe_layout
                        ) != null
                    ) {
                        requireView().findViewById<SwipeRefreshLayout>(
                            R.id.mine_swipe_layout
                        ).setEnabled(offset >= 0)
                    }
                }
            }.also { mAppBarOffsetListener = it })
        // With no signed-in user only the login prompt shows, and the loading view is hidden
        // because this branch starts no request.
        if (currentUser == null) {
            requireView().findViewById<View>(
                R.id.un_login_layout
            ).setVisibility(View.VISIBLE)
            requireView().findViewById<FrameLayout>(
                R.id.mine_content_layout
            ).setVisibility(View.GONE)
            requireView().findViewById<View>(R.id.mine_page_loading).visibility = View.GONE
        } else {
            requireView().findViewById<View>(
                R.id.un_login_layout
            ).setVisibility(View.GONE)
            requireView().findViewById<FrameLayout>(
                R.id.mine_content_layout
            ).setVisibility(View.VISIBLE)
            //个人主页设置按钮小红点逻辑
            val hasSettingRed =
                PrefUtils.getBoolean(activity, "RED_SETTING_ICON", true)
            // The red dot shows only when the stored flag is false; the default true keeps it
            // hidden when the key is missing. Clicking the settings row stores true and hides the
            // dot before opening MineInfoSettingActivity.
            requireView().findViewById<CircularImageView>(
                R.id.setting_hint_red
            ).setVisibility(if (hasSettingRed == true) View.GONE else View.VISIBLE)
            requireView().findViewById<RelativeLayout>(
                R.id.mine_setting_layout
            ).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (hasSettingRed == false) {
                        PrefUtils.putBoolean(activity, "RED_SETTING_ICON", true)
                        requireView().findViewById<CircularImageView>(
                            R.id.setting_hint_red
                        ).setVisibility(View.GONE)
                    }
                    startActivity(Intent(activity, MineInfoSettingActivity::class.java))
                }
            })
            requireView().findViewById<RelativeLayout>(
                R.id.mine_feedback_layout
            ).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Attaches the device id from MidUtils and the user id (0 when no user is
                    // signed in) as extra info before the feedback screen opens.
                    val jsonObject = JSONObject()
                    jsonObject.put("mid", MidUtils.getUniqueID(context))
                    jsonObject.put("uid", currentUser?.uid ?: 0L)
                    FeedbackAPI.setAppExtInfo(jsonObject)
                    FeedbackAPI.openFeedbackActivity()
                }
            })
            // Header stats, avatar and nick, the combined works/likes data and the share count
            // load independently. Only the combined request leads on to initPage.
            getMineInfo()
            ImageLoader.getInstance().displayImage(
                currentUser?.avatarUrl,
                getView()!!.findViewById<CircularImageView>(R.id.user_main_header_avatar)
            )
            getView()!!.findViewById<TextView>(R.id.user_main_header_nick)
                .setText(currentUser?.nickName)
            getMinePageVideoAndFavoriteData(!fromReLogin)
            // The direct call passes a ShareCount whose value the handler never reads. The same
            // method also answers ShareCount events posted on EventBus.
            getShareCount(ShareCount(1))
        }
    }

    /**
     * Fetches the extended user info and writes its shareCount into the share tab label, for
     * example "分享 12". The view is looked up null-safely, so a reply arriving after the view is
     * gone is dropped. Unlike the other requests, the disposable goes to the shared rxManager
     * rather than this fragment's mRxManager.
     */
    @Subscribe
    fun getShareCount(updateShareCount: ShareCount) {
        val disposable = currentUser?.let {
            UserService.getInstance().getUserInfoExt(it.uid)
                    .subscribe(object : BaseResponseSubscriber<UserInfoExt>() {
                        override fun responseOnNext(t: UserInfoExt?) {
                            LogUtils.d(TAG, "getShareCount:success:$t")
                            getView()?.findViewById<TextView>(R.id.tab_share_text)
                                ?.setText("分享 " + t?.shareCount)
                        }

                        override fun responseOnError(message: String?) {
                            super.responseOnError(message)
                            LogUtils.e(TAG, "getShareCount error:" + message)
                        }
                    })
        }
        rxManager.add(disposable)

    }

    /**
     * isPageInit seeds the getInitData lists, and fromRefresh tells initPage to reuse the existing
     * adapter. Both success and error mark the page as requested and run initPage, so the tabs
     * appear even when the request fails. In that case the works count comes from uploads only and
     * the likes count keeps its previous value.
     */
    private fun getMinePageVideoAndFavoriteData(isPageInit: Boolean = false, fromRefresh: Boolean = false) {
        currentUser?.let {
            mRxManager.add(
                RequestService.getInstance().getMinePageVideoAndFavoriteData(
                    it.uid, 2
                ).subscribe(
                    object : BaseResponseSubscriber<MinePageVideoAndFavoriteData>() {
                        override fun responseOnNext(minePageVideoAndFavoriteData: MinePageVideoAndFavoriteData) {
                            requireView().findViewById<RelativeLayout>(R.id.mine_page_loading)
                                .visibility =
                                View.GONE
                            mFavoriteCount = minePageVideoAndFavoriteData.favoriteCount
                            mPageDataRequested = true
                            mVideoCount =
                                minePageVideoAndFavoriteData.videos + VideoUploadManager.getAllUploadingForInsert().size
                            if (isPageInit) {
                                initVideos = minePageVideoAndFavoriteData.videoList
                                initFavoriteVideos = minePageVideoAndFavoriteData.favoriteList
                            }
                            initPage(fromRefresh)
                        }

                        override fun responseOnError(s: String?) {
                            super.responseOnError(s)
                            requireView().findViewById<View>(R.id.mine_page_loading).visibility = View.GONE
                            mPageDataRequested = true
                            mVideoCount = VideoUploadManager.getAllUploadingForInsert().size
                            initPage(fromRefresh)
                        }

                        override fun requestComplete() {
                            super.requestComplete()
                        }
                    },
                )
            )
        }
    }

    /**
     * Fills the header counters from the homepage-head request, with uid falling back to 0 when no
     * user is signed in. Only responseOnNext is overridden, so errors get BaseResponseSubscriber's
     * default handling and leave the header as it was.
     */
    private fun getMineInfo() {
        mRxManager.add(
            UserService.getInstance().getHomepagehead(currentUser?.uid ?: 0).subscribe(object :
                BaseResponseSubscriber<UserMainHeaderBean>() {
                override fun responseOnNext(userMainHeaderBean: UserMainHeaderBean) {
                    getView()!!.findViewById<TextView>(R.id.play_count_text)
                        .setText(userMainHeaderBean.playCountFormatStr)
                    getView()!!.findViewById<TextView>(R.id.fans_count_text)
                        .setText(
                            Utils.formatCountFor(userMainHeaderBean.fans, "万")
                        )
                    getView()!!.findViewById<TextView>(R.id.follow_count_text)
                        .setText(
                            Utils.formatCountFor(userMainHeaderBean.idols, "万")
                        )
                    getView()!!.findViewById<TextView>(R.id.fans_subscribe_count_text)
                        .setText(
                            Utils.formatCountFor(
                                userMainHeaderBean.otherSubscribes,
                                "万"
                            )
                        )
                    // vipStatus 1 shows the badge. Otherwise the badge becomes INVISIBLE and keeps
                    // its space, while the VIP description row becomes GONE and collapses.
                    getView()!!.findViewById<ImageView>(
                        R.id.user_main_header_vip
                    )
                        .setVisibility(if (userMainHeaderBean.vipStatus == 1) View.VISIBLE else View.INVISIBLE)
                    getView()!!.findViewById<LinearLayout>(
                        R.id.vip_desc_layout
                    )
                        .setVisibility(if (userMainHeaderBean.vipStatus == 1) View.VISIBLE else View.GONE)
                    getView()!!.findViewById<LinearLayout>(
                        R.id.fans_layout
                    ).setOnClickListener(View.OnClickListener { })
                    getView()!!.findViewById<LinearLayout>(
                        R.id.follow_layout
                    ).setOnClickListener(View.OnClickListener { })
                    getView()!!.findViewById<LinearLayout>(
                        R.id.fans_subscribe_layout
                    ).setOnClickListener(View.OnClickListener { })
                }
            })
        )
    }

    /**
     * Builds or refreshes the three tabs. fromRefresh reuses the current adapter and refreshes its
     * cached fragments, and payloadRefreshFavorite skips reloading the works tab. A
     * payloadDeleteVideoId above 0 removes that one video from the works tab instead of reloading
     * it, and onlyUpdateTabCount stops once the tab labels and click listeners are set.
     */
    private fun initPage(
            fromRefresh: Boolean = false,
            payloadRefreshFavorite: Boolean = false,
            payloadDeleteVideoId: Int = 0,
            onlyUpdateTabCount: Boolean = false
    ) {
        // When offline it shows a toast, stops any spinner and leaves the current tabs untouched.
        if (!NetworkUtil.isConnected(activity)) {
            ToastUtil.showToast("没有网络连接")
            requireView().findViewById<SwipeRefreshLayout>(
                R.id.mine_swipe_layout
            )
                .setRefreshing(false)
            return
        }
        if (!pageHasRequested()) {
            return
        }
        // Tab order 1, 2, 3 matches pager positions 0, 1, 2, which the tab click listeners and
        // selectTab also assume.
        val tabs: MutableList<MineTab> = ArrayList()
        requireView().findViewById<LinearLayout>(
            R.id.tab_share_layout
        ).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<ViewPager>(R.id.mine_view_pager).setCurrentItem(2, true)
            }
        })
        requireView().findViewById<LinearLayout>(
                R.id.mine_tab_layout
        ).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.tab_single_layout).visibility = View.GONE
        tabs.add(MineTab(1))
        tabs.add(MineTab(2))
        tabs.add(MineTab(3))
        getView()!!.findViewById<TextView>(
            R.id.tab_video_text
        ).setText("作品 $mVideoCount")
        getView()!!.findViewById<TextView>(
            R.id.tab_favorite_text
        ).setText("喜欢 $mFavoriteCount")
        getView()!!.findViewById<LinearLayout>(
            R.id.tab_video_layout
        ).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<ViewPager>(R.id.mine_view_pager)
                    .setCurrentItem(0, true)
            }
        })
        getView()!!.findViewById<LinearLayout>(
            R.id.tab_favorite_layout
        ).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<ViewPager>(R.id.mine_view_pager)
                    .setCurrentItem(1, true)
            }
        })
        //只更新头部的TAB的作品和喜欢数即可，不需要走下面的代码进行view的重新创建
        if (onlyUpdateTabCount) {
            return
        }
        requireView().findViewById<ViewPager>(
                R.id.mine_view_pager
        ).setVisibility(View.VISIBLE)
        requireView().findViewById<View>(
                R.id.layout_mine_video_empty
        ).setVisibility(View.GONE)
        // A first load or re-login sets a new adapter with this fragment as its MinePageInstance,
        // replacing any tab fragments built before.
        if (!fromRefresh) {
            requireView().findViewById<ViewPager>(R.id.mine_view_pager).setAdapter(
                    MineTabPagerAdapter(
                            childFragmentManager,
                            requireView().findViewById(R.id.mine_view_pager),
                            tabs,
                            this
                    )
            )
        } else {
            // The as? cast gives null when the pager holds no MineTabPagerAdapter, and then a new
            // adapter is set just as on first load.
            val mineTabPagerAdapter =
                    requireView().findViewById<ViewPager>(R.id.mine_view_pager).getAdapter() as? MineTabPagerAdapter
            if (mineTabPagerAdapter != null) {
                mineTabPagerAdapter.setNewData(tabs)
                val n = mineTabPagerAdapter.getCount()
                // Only fragments whose lazy data has already loaded are touched. For example,
                // deleting video 42 calls deleteToRemoveVideo(42) on the works fragment and
                // refreshList on the likes and shares fragments. A favourite payload refresh
                // leaves the works fragment alone and reloads the other two.
                for (i in 0 until n) {
                    val fragment = mineTabPagerAdapter.getCachedFragmentByPosition(i)
                    if (fragment != null && fragment.hasLazyLoadData()) {
                        if (fragment.getPageType() == 1) {
                            if (payloadDeleteVideoId > 0) {
                                fragment.deleteToRemoveVideo(payloadDeleteVideoId)
                            } else {
                                if (!payloadRefreshFavorite) {
                                    fragment.refreshList()
                                }
                            }
                        } else {
                            fragment.refreshList()
                        }
                    }
                }
            } else {
                requireView().findViewById<ViewPager>(R.id.mine_view_pager).setAdapter(
                        MineTabPagerAdapter(
                                childFragmentManager,
                                requireView().findViewById(R.id.mine_view_pager),
                                tabs,
                                this
                        )
                )
            }
        }
        // The limit equals the tab count, 3, so with three pages the ViewPager keeps every tab
        // fragment alive whichever one is shown.
        requireView().findViewById<ViewPager>(R.id.mine_view_pager).offscreenPageLimit = tabs.size
        // The old listener is removed first because initPage runs on every refresh and would
        // otherwise add one more listener each time.
        mPageChangeListener?.let {
            requireView().findViewById<ViewPager>(R.id.mine_view_pager).removeOnPageChangeListener(it)
        }
        requireView().findViewById<ViewPager>(R.id.mine_view_pager).addOnPageChangeListener(object :
                OnPageChangeListenerAdapter() {
            override fun onPageSelected(position: Int) {
                mTabIndex = position
                selectTab(mTabIndex)
            }
        }.also { mPageChangeListener = it })
        // Restores the remembered tab without animation after the adapter may have been replaced.
        // selectTab is also called directly so the labels match even when no page change is
        // reported.
        requireView().findViewById<ViewPager>(R.id.mine_view_pager).setCurrentItem(mTabIndex, false)
        selectTab(mTabIndex)
        // After a refresh the spinner is turned off 500 ms later, once the tabs have been updated.
        if (fromRefresh) {
            requireView().findViewById<SwipeRefreshLayout>(
                    R.id.mine_swipe_layout
            ).postDelayed(object : Runnable {
                override fun run() {
                    if (requireView().findViewById<SwipeRefreshLayout>(
                            R.id.mine_swipe_layout
                    ) != null
                    ) {
                        requireView().findViewById<SwipeRefreshLayout>(
                                R.id.mine_swipe_layout
                        ).setRefreshing(false)
                    }
                }
            }, 500)
        }
    }

    /**
     * Jumps to a tab from outside without animation, and does nothing for the tab already shown.
     * selectTab runs here as well as through the page listener, which is harmless because it only
     * sets styles.
     */
    fun toMineFragment(index: Int) {
        if (mTabIndex == index) {
            return
        }
        mTabIndex = index
        requireView().findViewById<ViewPager>(R.id.mine_view_pager).setCurrentItem(mTabIndex, false)
        selectTab(mTabIndex)
    }

    /**
     * Styles the chosen tab white and bold with its indicator visible, and the other two grey
     * c_999999, normal weight, with INVISIBLE indicators. Indexes outside 0 to 2 change nothing,
     * and it returns early when the fragment has no context.
     */
    private fun selectTab(selectedTabIndex: Int) {
        val context = context ?: return
        if (selectedTabIndex == 0) {
            requireView().findViewById<TextView>(R.id.tab_video_text)
                .setTextColor(ContextCompat.getColor(context, R.color.white))
            Utils.setTextViewBold(requireView().findViewById<TextView>(
                    R.id.tab_video_text
            ), true)
            requireView().findViewById<View>(
                    R.id.video_tab_selected
            ).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(
                    R.id.tab_favorite_text
            ).setTextColor(ContextCompat.getColor(context, R.color.c_999999))
            Utils.setTextViewBold(requireView().findViewById<TextView>(
                    R.id.tab_favorite_text
            ), false)
            requireView().findViewById<View>(
                    R.id.favorite_tab_selected
            ).setVisibility(View.INVISIBLE)
            requireView().findViewById<TextView>(
                    R.id.tab_share_text
            ).setTextColor(ContextCompat.getColor(context, R.color.c_999999))
            Utils.setTextViewBold(requireView().findViewById<TextView>(
                    R.id.tab_share_text
            ), false)
            requireView().findViewById<View>(
                    R.id.share_tab_selected
            ).setVisibility(View.INVISIBLE)
        } else if (selectedTabIndex == 1) {
            requireView().findViewById<TextView>(R.id.tab_video_text)
                .setTextColor(ContextCompat.getColor(context, R.color.c_999999))
            Utils.setTextViewBold(requireView().findViewById<TextView>(
                    R.id.tab_video_text
            ), false)
            requireView().findViewById<View>(
                    R.id.video_tab_selected
            ).setVisibility(View.INVISIBLE)
            requireView().findViewById<TextView>(
                    R.id.tab_favorite_text
            ).setTextColor(ContextCompat.getColor(context, R.color.white))
            Utils.setTextViewBold(requireView().findViewById<TextView>(
                    R.id.tab_favorite_text
            ), true)
            requireView().findViewById<View>(
                    R.id.favorite_tab_selected
            ).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(
                    R.id.tab_share_text
            ).setTextColor(ContextCompat.getColor(context, R.color.c_999999))
            Utils.setTextViewBold(requireView().findViewById<TextView>(
                    R.id.tab_share_text
            ), false)
            requireView().findViewById<View>(
                    R.id.share_tab_selected
            ).setVisibility(View.INVISIBLE)
        } else if (selectedTabIndex == 2) {
            requireView().findViewById<TextView>(R.id.tab_share_text)
                .setTextColor(ContextCompat.getColor(context, R.color.white))
            Utils.setTextViewBold(requireView().findViewById<TextView>(
                    R.id.tab_share_text
            ), true)
            requireView().findViewById<View>(
                    R.id.share_tab_selected
            ).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(
                    R.id.tab_video_text
            ).setTextColor(ContextCompat.getColor(context, R.color.c_999999))
            Utils.setTextViewBold(requireView().findViewById<TextView>(
                    R.id.tab_video_text
            ), false)
            requireView().findViewById<View>(
                    R.id.video_tab_selected
            ).setVisibility(View.INVISIBLE)
            requireView().findViewById<TextView>(
                    R.id.tab_favorite_text
            ).setTextColor(ContextCompat.getColor(context, R.color.c_999999))
            Utils.setTextViewBold(requireView().findViewById<TextView>(
                    R.id.tab_favorite_text
            ), false)
            requireView().findViewById<View>(
                    R.id.favorite_tab_selected
            ).setVisibility(View.INVISIBLE)
        }
    }

    /**
     * Login rebuilds the whole page and passes true so the stored first-load lists are not
     * overwritten.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogin(loginEvent: LoginEvent) {
        pageViewInit(true)
    }

    /**
     * Logout runs the same rebuild, so the login prompt or profile content is chosen again from
     * currentUser.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogout(logoutEvent: LogoutEvent) {
        pageViewInit()
    }

    /**
     * Decrements then clamps, so a count already at 0 stays 0 rather than -1. It then refreshes
     * with the deleted id so the works fragment drops just that item. The handler runs on the
     * posting thread yet touches views, so the event must be posted from the main thread.
     */
    @Subscribe
    fun onVideoDeleted(videoDeletedEvent: VideoDeletedEvent) {
        mVideoCount--
        mVideoCount = Math.max(0, mVideoCount)
        initPage(true, false, videoDeletedEvent.videoId)
    }
    /**
     * 视频上传取消的event
     */
    @Subscribe
    fun onVideoUploadCancelUpdateEvent(videoUploadCancelUpdateEvent: VideoUploadCancelUpdateEvent) {
        // For example, a count of 3 becomes 2: only the tab labels are rewritten and the pager
        // moves to works. A count of 1 becomes 0: the selected tab is reset to 0 and the whole
        // page reloads from the server.
        mVideoCount--
        mVideoCount = Math.max(0, mVideoCount)
        if (pageHasRequested()) {
            if (mVideoCount > 0) {
                initPage(onlyUpdateTabCount = true)
                if (mTabIndex != 0) {
                    requireView().findViewById<ViewPager>(R.id.mine_view_pager).currentItem = 0
                }
            } else {
                mTabIndex = 0
                refreshPageIfNecessary()
            }
        }
    }

    @Subscribe
    fun onAvatarNickUpdateEvent(avatarNickUpdateEvent: AvatarNickUpdateEvent) {
        // Re-displays the avatar, passing the view's current drawable as the middle argument, and
        // resets the nickname from currentUser. Nothing happens when signed out.
        if (currentUser != null) {
            ImageLoader.getInstance().displayImage(
                currentUser?.avatarUrl, getView()!!.findViewById<CircularImageView>(
                    R.id.user_main_header_avatar
                ).drawable, getView()!!.findViewById<CircularImageView>(
                    R.id.user_main_header_avatar
                )
            )
            getView()!!.findViewById<TextView>(R.id.user_main_header_nick)
                .setText(currentUser?.nickName)
        }
    }

    fun pageHasRequested(): Boolean {
        return mPageDataRequested
    }

    /**
     * When signed in it always reloads the header stats. With payloadRefresh only the likes count
     * and tabs are refreshed, and only if a favourite action was recorded; otherwise the combined
     * request runs again with fromRefresh true.
     */
    fun refreshPageIfNecessary(payloadRefresh: Boolean = false) {
        Debuger.printfError("refreshPageIfNecessary", "refreshPageIfNecessary")
        if (currentUser != null) {
            getMineInfo()
            if (payloadRefresh) {
                refreshFavoriteIfNecessary()
            } else {
                getMinePageVideoAndFavoriteData(fromRefresh = true)
            }
        }
    }

    /**
     * 如用户收藏或取消收藏后才需要刷新收藏列表
     */
    private fun refreshFavoriteIfNecessary() {
        // The shared flag is cleared before the request, so a second call before the reply sends
        // nothing. The likes count comes from the first folder's videos, and an empty or null list
        // gives 0.
        if (hasFavoriteAction) {
            hasFavoriteAction = false
            mRxManager.add(
                    RequestService.getInstance().getFavoriteFolder(currentUser!!.uid)
                            .subscribe(object : BaseResponseSubscriber<List<GroupBean>>(true) {
                                override fun responseOnNext(t: List<GroupBean>?) {
                                    mFavoriteCount = t?.firstOrNull()?.videos ?: 0
                                    // fromRefresh and payloadRefreshFavorite are both true here,
                                    // so the works fragment keeps its list while likes and shares
                                    // reload.
                                    initPage(true, true)
                                }

                                override fun requestComplete() {
                                    super.requestComplete()
                                }
                            })
            )
        }
    }

    private fun getFavoriteFragment(): MineVideoListFragment? {
        val mineTabPagerAdapter = requireView().findViewById<ViewPager>(R.id.mine_view_pager).getAdapter() as MineTabPagerAdapter
        val count: Int = mineTabPagerAdapter.getCount()
        if (count == 0) {
            return null
        } else if (mineTabPagerAdapter.getCount() == 1) {
            val fragment0 = mineTabPagerAdapter.getCachedFragmentByPosition(0)
            return if (fragment0 != null && fragment0.getPageType() == 2) {
                mineTabPagerAdapter.getCachedFragmentByPosition(0)
            } else {
                null
            }
        } else if (mineTabPagerAdapter.getCount() == 2) {
            return mineTabPagerAdapter.getCachedFragmentByPosition(1)
        }
        return null
    }

    private fun getVideoFragment(): MineVideoListFragment? {
        val mineTabPagerAdapter = requireView().findViewById<ViewPager>(R.id.mine_view_pager).getAdapter() as MineTabPagerAdapter
        val count: Int = mineTabPagerAdapter.getCount()
        if (count == 0) {
            return null
        } else if (mineTabPagerAdapter.getCount() == 1) {
            val fragment0 = mineTabPagerAdapter.getCachedFragmentByPosition(0)
            return if (fragment0 != null && fragment0.getPageType() == 1) {
                mineTabPagerAdapter.getCachedFragmentByPosition(0)
            } else {
                null
            }
        } else if (mineTabPagerAdapter.getCount() == 2) {
            return mineTabPagerAdapter.getCachedFragmentByPosition(0)
        }
        return null
    }

    /**
     * Runs only after the first load and while no refresh is under way. It expands the header and
     * scrolls the current tab to the top, then 300 ms later shows the spinner, resets mRxManager
     * and reloads.
     */
    fun refreshFromTabReClick() {
        if (pageHasRequested() && requireView().findViewById<SwipeRefreshLayout>(
                R.id.mine_swipe_layout
        ) != null && !requireView().findViewById<SwipeRefreshLayout>(R.id.mine_swipe_layout).isRefreshing()
        ) {
            val mineTabPagerAdapter = requireView().findViewById<ViewPager>(R.id.mine_view_pager).getAdapter() as? MineTabPagerAdapter
            requireView().findViewById<AppBarLayout>(
                    R.id.mine_app_bar_layout
            ).setExpanded(true, true)
            if (mineTabPagerAdapter != null && mineTabPagerAdapter.getCurrentFragmentItem() != null) {
                mineTabPagerAdapter.getCurrentFragmentItem()!!.scroll2Top()
            }
            getView()!!.findViewById<AppBarLayout>(
                    R.id.mine_app_bar_layout
            ).postDelayed(object : Runnable {
                override fun run() {
                    // The view is looked up null-safely because the fragment may have lost its
                    // view by the time the delayed task runs.
                    if (getView()?.findViewById<SwipeRefreshLayout>(R.id.mine_swipe_layout)
                            != null
                    ) {
                        getView()!!.findViewById<SwipeRefreshLayout>(R.id.mine_swipe_layout)
                                .setRefreshing(true)
                        mRxManager.reset()
                        refreshPageIfNecessary()
                    }
                }
            }, 300)
        }
    }

    /**
     * 视频发送成功，刷新我的页面
     */
    @Subscribe
    fun onVideoSubmitSendEvent(videoSubmitSendEvent: VideoSubmitSendEvent) {
        // When videos are already listed, the count grows by one, only the labels change and the
        // pager jumps to works. When there are none, the selected tab is reset to 0 and the page
        // reloads from the server.
        if (pageHasRequested()) {
            if (mVideoCount > 0) {
                mVideoCount++
                initPage(onlyUpdateTabCount = true)
                if (mTabIndex != 0) {
                    requireView().findViewById<ViewPager>(R.id.mine_view_pager).currentItem = 0
                }
            } else {
                mTabIndex = 0
                refreshPageIfNecessary()
            }
        }
    }

    @Subscribe
    fun onVideoEditSuccessEvent(videoEditSuccessEvent: VideoEditSuccessEvent) {
        // An edit success reuses the publish overlay by wrapping the edited video in
        // PushSucceedData.
        showPushSucceedView(PushSucceedData(videoEditSuccessEvent.videobean))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showPushSucceedView(data: PushSucceedData) {
        // The overlay is created once and added to mine_content_layout; later events reuse it and
        // only call setData.
        if (tipsView == null) {
            tipsView = MineVideoPushSuccessTipsView(requireContext())
            requireView().findViewById<FrameLayout>(
                R.id.mine_content_layout).addView(tipsView)
        }
        tipsView?.setData(data) {
            tipsView = null
        }

    }

    /**
     * Layout resource for this fragment, returned to BaseFragment.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }
}
