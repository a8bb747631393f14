/*
 * Shows the user's profile area, a horizontal strip of play history, two protocol links and the
 * app version, and keeps them in step with login state. onViewCreated builds the list adapter,
 * wires every click and swipe handler once, then calls setView to paint the parts that depend on
 * the user. setView runs again whenever an EventBus login, logout or user-info event arrives.
 * onResume fetches play history into the adapter and hides the strip when nothing comes back.
 * EventBus registration is bracketed by onCreateView and onDestroyView, which ties event delivery
 * to the view's lifetime, since every handler calls requireView.
 */
package com.melrevo.qingquvideo.ui.main

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.melrevo.base.util.PackageUtil
import com.melrevo.base.util.Utils
import com.melrevo.base.view.CommonTipsDialog
import com.melrevo.base.view.swipetoload.SwipeHorizontalToLoadLayout
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.base.BaseFragment
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.common.checkLogin
import com.melrevo.qingquvideo.common.currentUser
import com.melrevo.qingquvideo.common.isLogin
import com.melrevo.qingquvideo.common.logout
import com.melrevo.qingquvideo.common.reportLogout
import com.melrevo.qingquvideo.event.user.LoginEvent
import com.melrevo.qingquvideo.event.user.LogoutEvent
import com.melrevo.qingquvideo.event.user.UserInfoUpdateEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.softwareProtocolAddr
import com.melrevo.qingquvideo.ui.CommonWebViewActivity
import com.melrevo.qingquvideo.ui.EditUserInfoActivity
import com.melrevo.qingquvideo.ui.VideoDetailActivity
import com.melrevo.qingquvideo.ui.VideoRecordListActivity
import com.melrevo.qingquvideo.ui.main.mine.MineVideoRecordAdapter
import com.melrevo.qingquvideo.userProtocolAddr

import imageloader.libin.com.images.loader.ImageLoader

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * 我的
 */
class MineFragment : BaseFragment() {
    /**
     * Created in onViewCreated; requestVideoPlayRecord reads it from onResume, which the fragment
     * lifecycle runs later, so the lateinit is filled by then.
     */
    private lateinit var recordAdapter: MineVideoRecordAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Balanced by the unregister in onDestroyView; EventBus rejects a second register of the
        // same subscriber, so the two calls must stay paired across view recreation.
        EventBus.getDefault().register(this)
        // The non-null assertion expects the base class to inflate a view from getLayoutId.
        return super.onCreateView(inflater, container, savedInstanceState)!!
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_fragment_mine
    }

    /**
     * * Called immediately after [.onCreateView]
     * has returned, but before any saved state has been restored in to the view.
     *  * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     * @param view The View returned by [.onCreateView].
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recordList = ArrayList<VideoBean>()
        recordAdapter = MineVideoRecordAdapter(R.layout.layout_mine_item_video_record, recordList)
        Utils.disableRecyclerViewChangeAnimations(requireView().findViewById<View>(R.id.swipe_target) as RecyclerView?)
        (requireView().findViewById<View>(R.id.swipe_target) as RecyclerView).layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.HORIZONTAL, false)
        // Binds the adapter to the same RecyclerView that the previous line gave a horizontal
        // layout manager.
        recordAdapter.bindToRecyclerView(requireView().findViewById<View>(R.id.swipe_target) as RecyclerView?)
        // The position indexes the adapter's current data, which setNewData replaces on every
        // resume, so a click always opens the entry shown at that slot.
        recordAdapter.onItemClickListener =
                BaseQuickAdapter.OnItemClickListener { _, _, position ->
                    VideoDetailActivity.launchActivity(activity!!, recordAdapter.data[position] as VideoBean, "pqvideoApp-playHistory")
                }
        requireView().findViewById<View>(R.id.mine_user_avatar_image).setOnClickListener { checkLogin(activity!!) }
        requireView().findViewById<View>(R.id.mine_user_nick_name).setOnClickListener { checkLogin(activity!!) }
        requireView().findViewById<View>(R.id.mine_logout_layout).setOnClickListener {
            // Confirming runs reportLogout before logout; dismissing the dialog does nothing.
            CommonTipsDialog(context)
                    .setContent("确定退出票圈视频？")
                    .setConfirm("确定") { reportLogout(); logout() }
                    .show()
        }
        requireView().findViewById<SwipeHorizontalToLoadLayout>(R.id.mine_my_video_play_record_shtll).dragRatio = .8f
        // Pulling past the end of the strip opens the full record list instead of loading more
        // items here. The loading flag is cleared 200 ms later so the layout springs back and can
        // be pulled again.
        requireView().findViewById<SwipeHorizontalToLoadLayout>(R.id.mine_my_video_play_record_shtll).setOnLoadMoreListener {
            activity!!.startActivity(Intent(activity, VideoRecordListActivity::class.java))
            requireView().findViewById<SwipeHorizontalToLoadLayout>(R.id.mine_my_video_play_record_shtll).postDelayed({
                requireView().findViewById<SwipeHorizontalToLoadLayout>(R.id.mine_my_video_play_record_shtll).isLoadingMore = false
            },200)
        }
        // Unlike the swipe gesture, this entry goes through checkLogin, and only a true result
        // launches the record list.
        requireView().findViewById<View>(R.id.mine_browse_record_layout).setOnClickListener {
            if (checkLogin(activity!!)) {
                activity!!.startActivity(Intent(activity, VideoRecordListActivity::class.java))
            }
        }
        requireView().findViewById<View>(R.id.mine_edit_text).setOnClickListener { activity!!.startActivity(Intent(activity, EditUserInfoActivity::class.java)) }
        // The underline spans the whole string: for a six-character text the span covers [0, 6),
        // with no flags.
        val spannableString = SpannableString(getString(R.string.software_protocol))
        spannableString.setSpan(UnderlineSpan(), 0, getString(R.string.software_protocol).length, 0)
        (requireView().findViewById<View>(R.id.protocol_text) as TextView).text = spannableString
        // An empty string is passed as the first argument, together with the software protocol
        // address.
        requireView().findViewById<View>(R.id.protocol_text).setOnClickListener { CommonWebViewActivity.launchActivity(context!!, "", softwareProtocolAddr) }
        val spannableString1 = SpannableString(getString(R.string.user_protocol))
        spannableString1.setSpan(UnderlineSpan(), 0, getString(R.string.user_protocol).length, 0)
        (requireView().findViewById<View>(R.id.user_protocol_text) as TextView).text = spannableString1
        requireView().findViewById<View>(R.id.user_protocol_text).setOnClickListener { CommonWebViewActivity.launchActivity(context!!, "", userProtocolAddr) }
        (requireView().findViewById<View>(R.id.version_text) as TextView).text = "v" + PackageUtil.getVersionName(activity)
        // Runs last, after every listener is in place, so the first paint matches the current
        // login state.
        setView()
    }

    /**
     * Toggles the user-dependent views on isLogin. When logged in but currentUser is null, the
     * avatar, nick name, logout and edit views keep whatever state they had, and only the history
     * strip is shown.
     */
    private fun setView() {
        if (isLogin()) {
            val currentUser = currentUser
            if (currentUser != null) {
                ImageLoader.with(context).asCircle().url(currentUser.avatarUrl).into(requireView().findViewById<View>(R.id.mine_user_avatar_image) as ImageView)
                (requireView().findViewById<View>(R.id.mine_user_nick_name) as TextView).text = currentUser.nickName
                requireView().findViewById<View>(R.id.mine_logout_layout).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.mine_edit_text).visibility = View.VISIBLE
            }
            // Shown before any data arrives; requestVideoPlayRecord hides the strip again if the
            // fetch returns no entries.
            requireView().findViewById<View>(R.id.mine_my_video_play_record_shtll).visibility = View.VISIBLE
        } else {
            // Hiding the strip is enough when logged out, because requestVideoPlayRecord skips the
            // fetch and the adapter keeps its old data.
            requireView().findViewById<View>(R.id.mine_my_video_play_record_shtll).visibility = View.GONE
            (requireView().findViewById<View>(R.id.mine_user_avatar_image) as ImageView).setImageResource(R.mipmap.pic_personage)
            (requireView().findViewById<View>(R.id.mine_user_nick_name) as TextView).text = "点击登录"
            requireView().findViewById<View>(R.id.mine_logout_layout).visibility = View.GONE
            requireView().findViewById<View>(R.id.mine_edit_text).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Refetches on every resume, so returning from a detail or record screen refreshes the
        // strip.
        requestVideoPlayRecord()
    }

    /**
     * 请求视频播放记录
     */
    fun requestVideoPlayRecord() {
        if (isLogin()) {
            // The subscription goes into mRxManager rather than being held in a field of this
            // class.
            mRxManager.add(RequestService.getInstance().getVideoPlayRecordList(8, 0L)
                    .subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {
                        protected override fun responseOnNext(data: List<VideoBean>?) {
                            // Null data leaves the previous load-more setting unchanged.
                            if (data != null) {
                                // Load-more is on only for more than three entries: four gives
                                // true, three gives false.
                                requireView().findViewById<SwipeHorizontalToLoadLayout>(R.id.mine_my_video_play_record_shtll).setLoadMoreEnabled(data.size > 3)
                            }
                            // The strip stays visible only when Utils.listNotEmpty reports
                            // entries, so an empty result hides it even after setView showed it.
                            requireView().findViewById<SwipeHorizontalToLoadLayout>(R.id.mine_my_video_play_record_shtll).visibility = if (Utils.listNotEmpty(data)) View.VISIBLE else View.GONE
                            recordAdapter.setNewData(data)
                            // Scrolls back to the first slot so each refresh starts the strip at
                            // its beginning.
                            requireView().findViewById<RecyclerView>(R.id.swipe_target).scrollToPosition(0)
                        }
                    }))
        }
    }

    @Subscribe
    fun onLogin(loginEvent: LoginEvent) {
        // Logs the current user as JSON before repainting.
        Debuger.printfError("currentUser : " + Gson().toJson(currentUser))
        setView()
    }

    @Subscribe
    fun onLogout(logoutEvent: LogoutEvent) {
        setView()
    }

    @Subscribe
    fun userInfoUpdate(userInfoUpdateEvent: UserInfoUpdateEvent) {
        setView()
    }

    /**
     * Unregisters after the base teardown, so no event handler runs once the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }
}
