/*
 * Shows another user's profile page for a uid passed in the launch intent. onCreate checks the
 * uid, wires the back and share buttons, and requests the profile header. Each successful header
 * response fills the header and title bar, and builds the video-collection pager while its adapter
 * is not yet created. The pager and the collection group view keep each other's selection in step.
 * Swipe refresh reloads the header and asks the visible page's fragment to reload, and EventBus
 * follow events update the cached header's follow state.
 */
package com.melrevo.qingquvideo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Toast

import com.melrevo.base.view.AppBarStateChangeListener
import com.melrevo.base.view.BottomOptionsMenu
import com.melrevo.base.view.Option
import com.melrevo.base.view.swipetoload.OnRefreshListener
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.api.UserService
import com.melrevo.qingquvideo.base.BaseActivity
import com.melrevo.qingquvideo.bean.GroupBean
import com.melrevo.qingquvideo.bean.UserMainHeaderBean
import com.melrevo.qingquvideo.common.checkLogin
import com.melrevo.qingquvideo.common.currentUser
import com.melrevo.qingquvideo.common.followUser
import com.melrevo.qingquvideo.common.rxManager
import com.melrevo.qingquvideo.common.saveShareImage
import com.melrevo.qingquvideo.common.shareUser2Moment
import com.melrevo.qingquvideo.common.shareUser2Wechat
import com.melrevo.qingquvideo.common.unFollowUser
import com.melrevo.qingquvideo.event.user.FollowUserEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.main.home.adapter.UserMainViewPagerAdapter
import com.melrevo.qingquvideo.view.GroupView
import com.melrevo.qingquvideo.view.WaitDialog

import imageloader.libin.com.images.loader.ImageLoader

import kotlinx.android.synthetic.main.activity_user_main_page.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class UserMainPageActivity:BaseActivity(),OnRefreshListener {
    companion object {
        /**
         * The uid goes into the "targetUid" extra; onCreate reads it with -1 as the default, so -1
         * is treated as a missing uid and the page closes.
         */
        fun launchActivity(context: Context,targetUid:Int){
            var intent = Intent(context,UserMainPageActivity::class.java)
            intent.putExtra("targetUid",targetUid)
            context.startActivity(intent)
        }
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_user_main_page
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration comes before the uid check, so an early finish() still passes through
        // onDestroy, which unregisters.
        EventBus.getDefault().register(this)
        targetUid = intent.getIntExtra("targetUid",-1)
        if(targetUid == -1){
            Toast.makeText(this, "用户Id异常", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        user_page_back.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
            }

        })
        user_page_share.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                // Sharing needs the loaded header; until the first header response arrives nothing
                // opens and the toast below is shown instead.
                userMainHeaderBean?.let {headerBean->
                    BottomOptionsMenu.showWeixinShareOptions(this@UserMainPageActivity,object :BottomOptionsMenu.OnOptionsListener{
                        override fun onOption(option: Option?) {
                            option?.let {
                                when(option){
                                    Option.ShARE_WECHAT->{
                                        shareUser2Wechat(headerBean, this@UserMainPageActivity)
                                    }
                                    Option.ShARE_MONENTS->{
                                        shareUser2Moment(headerBean, this@UserMainPageActivity)
                                    }
                                    Option.SHARE_SAVE->{
                                        // Saving the share image requires login; the server
                                        // returns a string for the header's uid, which is handed
                                        // to saveShareImage together with the wait dialog.
                                        if(checkLogin(this@UserMainPageActivity)){
                                            var waitDialog = WaitDialog(this@UserMainPageActivity)
                                            waitDialog.show()
                                            rxManager.add(RequestService.getInstance().getUserMainShareMomentCover(headerBean.uid).subscribe(object :BaseResponseSubscriber<String>(){
                                                override fun responseOnNext(t: String) {
                                                    saveShareImage(this@UserMainPageActivity,t,waitDialog)
                                                }
                                                override fun responseOnError(message: String?) {
                                                    super.responseOnError(message)
                                                    // Appending "" turns a null message into the text
                                                    // "null" rather than passing null to the toast.
                                                    Toast.makeText(this@UserMainPageActivity, message+"", Toast.LENGTH_SHORT).show()
                                                    waitDialog.dismiss()
                                                }
                                            }))
                                        }
                                    }
                                    else -> {}
                                }
                            }
                        }
                    })
                }
                if(userMainHeaderBean==null){
                    Toast.makeText(this@UserMainPageActivity, "未获取到个人信息", Toast.LENGTH_SHORT).show()
                }
            }
        })
        swipe_layout.setOnRefreshListener(this)
        // First load; later loads come only from onRefresh.
        requestUserInfoAndInitViewPagerIfNecessary()
    }

    override fun onRefresh() {
        // Reloads the header, which builds the pager while the collections have not loaded; the
        // visible page is refreshed separately below.
        requestUserInfoAndInitViewPagerIfNecessary()
        // The adapter only exists once the video collections have been loaded
        if (::userMainViewPagerAdapter.isInitialized) {
            // If no fragment is cached for the current page, nothing is requested.
            userMainViewPagerAdapter.getCachedFragmentByPosition(user_main_video_viewPager.currentItem)?.requestData(true)
        } else {
            // Before the pager exists no page can reload, so the spinner is stopped here.
            setPageRefreshStatus(false)
        }
    }

    fun setPageRefreshStatus(isRefreshing:Boolean){
        swipe_layout.isRefreshing = isRefreshing
    }
    /**
     * Stays null until the first successful header response; the share, follow and follow-event
     * paths all check it first.
     */
    private var userMainHeaderBean:UserMainHeaderBean? = null
    /**
     * Holds -1 until onCreate reads the intent; every request uses it as the profile's uid.
     */
    private var targetUid = -1
    /**
     * Assigned only inside the collections callback; callers check isInitialized before touching
     * it.
     */
    private lateinit var userMainViewPagerAdapter:UserMainViewPagerAdapter
    private fun initViewPager(userMainHeaderBean: UserMainHeaderBean){
        // Tapping a group moves the pager; onPageSelected below moves the group selection back, so
        // the two views stay in step.
        user_main_video_group_view.setOnItemClickListener {position->
            user_main_video_viewPager.setCurrentItem(position,true)
        }
        my_video_app_bar_layout.addOnOffsetChangedListener(object : AppBarStateChangeListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout?, state: Int) {
                // Pull-to-refresh only while the app bar is fully expanded
                swipe_layout.isRefreshEnabled = state == 0
            }
        })

        // Collections are loaded by targetUid, while the header passed in is only handed on to the
        // adapter.
        mRxManager.add(UserService.getInstance().loadUserVideoCollections(targetUid).subscribe(object : BaseResponseSubscriber<List<GroupBean>>(true){
            override fun responseOnNext(t: List<GroupBean>) {
                // The group strip only appears for two or more collections, e.g. a list of one
                // hides it, yet the pager still gets one page.
                if(t.size>1){
                    user_main_video_group_container.visibility = View.VISIBLE
                }else{
                    user_main_video_group_container.visibility = View.GONE
                }
                // Group items are marked not editable because this is someone else's profile.
                user_main_video_group_view.setData(GroupView.GroupDataWrapper.buildData(t).onEach { it.enableEdit = false })
                userMainViewPagerAdapter = UserMainViewPagerAdapter(userMainHeaderBean, supportFragmentManager, user_main_video_viewPager, t)
                // Keeps three pages on each side alive, so more pages stay cached for the lookup
                // in onRefresh.
                user_main_video_viewPager.offscreenPageLimit = 3
                user_main_video_viewPager.adapter = userMainViewPagerAdapter
                user_main_video_viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(p0: Int) {
                    }

                    override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
                    }
                    override fun onPageSelected(p0: Int) {
                        user_main_video_group_view.selectPosition(p0,true)
                    }
                })
                // The pager opens on whichever group the group view already has selected.
                user_main_video_viewPager.currentItem = user_main_video_group_view.currentSelectedPosition()
            }

        }))
    }
    private fun setUserInfoDisplay(){
        userMainHeaderBean?.let {userMainHeaderBean->
            val imageLoader = ImageLoader.with(this)
            imageLoader.asCircle().url(userMainHeaderBean .avatarUrl).into(user_main_header_avatar)
            user_main_header_nick.text = userMainHeaderBean.nickName
            user_main_header_summary.text = "视频${userMainHeaderBean.videos} · 粉丝${userMainHeaderBean.fans}"
            // Viewing one's own profile hides the follow button; nothing here makes it visible
            // again.
            if (currentUser?.uid == targetUid){
                user_main_header_follow.visibility = View.GONE
            }
            // The button is redrawn from the cached flag each time the header is shown, including
            // after follow events.
            user_main_header_follow.setFollowStatus(userMainHeaderBean.isFollowed)
            user_main_header_follow.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    if(checkLogin(this@UserMainPageActivity)){
                        // The choice uses the cached flag; this handler does not change it, so the
                        // flag and button change only when onFollowEvent runs.
                        if(userMainHeaderBean.isFollowed){
                            unFollowUser(userMainHeaderBean.uid)
                        }else{
                            followUser(userMainHeaderBean.uid)
                        }
                    }
                }
            })
        }
    }
    private fun requestUserInfoAndInitViewPagerIfNecessary(){
        // On refresh this request runs again, and the header and title bar are overwritten with
        // the new response.
        mRxManager.add(RequestService.getInstance().getHomepagehead(targetUid).subscribe(object :BaseResponseSubscriber<UserMainHeaderBean>(){
            override fun responseOnNext(t: UserMainHeaderBean) {
                // The share button stays hidden until a header has been received.
                user_page_share.visibility = View.VISIBLE
                // The pager is set up until the video collections have loaded
                if (!::userMainViewPagerAdapter.isInitialized) initViewPager(t)
                // The field is set after the pager call, which gets the header directly through t;
                // setUserInfoDisplay then reads the field.
                this@UserMainPageActivity.userMainHeaderBean = t
                setUserInfoDisplay()
                var imageLoader = ImageLoader.with(this@UserMainPageActivity)
                // The title-bar avatar uses a placeholder while it loads, unlike the header avatar
                // above.
                imageLoader.asCircle().placeHolder(R.mipmap.pic_personage).url(t.avatarUrl).into(user_main_page_title_avatar)
                user_main_page_title_nick.text = t.nickName
            }
            override fun responseOnError(message: String?) {
                // Only the base handling runs; the page keeps whatever it showed before.
                super.responseOnError(message)
            }

        }))
    }
    @Subscribe
    public fun onFollowEvent(followUserEvent: FollowUserEvent){
        userMainHeaderBean?.let {userMainHeaderBean->
            if(followUserEvent.userId == userMainHeaderBean.uid){
                userMainHeaderBean.isFollowed = followUserEvent.type == 1
                setUserInfoDisplay()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate so the bus no longer delivers events to a
        // destroyed activity.
        EventBus.getDefault().unregister(this)
    }

}
