/*
 * Shows recommended users for one tag and pages through them 20 at a time. newInstance stores the
 * tag in the arguments, and pageInit reads it and wires up the list and adapter. lazyLoadData
 * fetches the first page, and each load-more request fetches the next. The fragment registers with
 * EventBus in onCreateView and unregisters in onDestroyView, so follow events can update the
 * follow state of matching rows.
 */
package com.melrevo.qingquvideo.ui.main.mine

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.chad.library.adapter.base.BaseQuickAdapter
import com.melrevo.base.util.Utils
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.base.BaseFragment
import com.melrevo.qingquvideo.bean.RecommendUserBean
import com.melrevo.qingquvideo.bean.RecommendUserTagBean
import com.melrevo.qingquvideo.event.user.FollowUserEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.main.home.adapter.RecommendUserListAdapter
import com.melrevo.qingquvideo.util.loadMoreEndAuto
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * 说明：推荐用户页面
 */
class RecommendUserFragment : BaseFragment(), BaseQuickAdapter.RequestLoadMoreListener {

    companion object {
        /**
         * The tag may be null; pageInit then shows a toast, and requests use tag id -1.
         */
        fun newInstance(recommendUserTagBean: RecommendUserTagBean?): RecommendUserFragment {
            val fragment = RecommendUserFragment()
            val bundle = Bundle()
            bundle.putParcelable("recommendUserTagBean", recommendUserTagBean)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var userTagBean: RecommendUserTagBean? = null

    private lateinit var recyclerView: RecyclerView

    private lateinit var recommendUserListAdapter: RecommendUserListAdapter

    override fun getLayoutId(): Int {
        return R.layout.fragment_recommend_user
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        EventBus.getDefault().register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun pageInit() {
        super.pageInit()
        userTagBean = arguments.getParcelable("recommendUserTagBean")
        if (userTagBean == null) {
            Toast.makeText(activity, "推荐用户类别为空", Toast.LENGTH_SHORT).show()
        }

        // mRootView must already be inflated here, or the !! throws.
        recyclerView = mRootView!!.findViewById(R.id.recommend_user_list)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // The last argument is true only when the tag name is exactly 全部.
        recommendUserListAdapter = RecommendUserListAdapter(R.layout.layout_item_recommend_user,
                arrayListOf(), userTagBean?.tagName == "全部")

        recommendUserListAdapter.bindToRecyclerView(recyclerView)
        // The loading layout stays as the empty view until rows arrive.
        recommendUserListAdapter.setEmptyView(R.layout.layout_list_empty_loading)
        recommendUserListAdapter.setOnLoadMoreListener(this, recyclerView)
        Utils.disableRecyclerViewChangeAnimations(recyclerView)
    }

    /**
     * Starts at 1 and grows only after a non-empty page, so a failed request retried through
     * load-more asks for the same page again.
     */
    private var pageNum = 1

    override fun lazyLoadData() {
        super.lazyLoadData()
        requestData()
    }

    override fun onLoadMoreRequested() {
        requestData()
    }

    private fun requestData() {
        // Kept in mRxManager alongside the fragment's other subscriptions.
        mRxManager.add(
                RequestService.getInstance().getRecommendUserList(userTagBean?.tagId ?: -1, 20, pageNum)
                        .subscribe(object : BaseResponseSubscriber<List<RecommendUserBean>>() {

                            override fun responseOnNext(t: List<RecommendUserBean>?) {
                                // A null or empty page ends paging via loadMoreEndAuto. Otherwise
                                // the rows are appended, the load-more state is reset and pageNum
                                // moves on.
                                if (Utils.listNotEmpty(t)) {
                                    recommendUserListAdapter.addData(t!!)
                                    recommendUserListAdapter.loadMoreComplete()
                                    pageNum++
                                } else recommendUserListAdapter.loadMoreEndAuto()
                            }

                            override fun responseOnError(message: String?) {
                                super.responseOnError(message)
                                Toast.makeText(activity, "$message", Toast.LENGTH_SHORT).show()
                                // Marks load-more as failed without touching pageNum, so the next
                                // attempt repeats this page.
                                recommendUserListAdapter.loadMoreFail()
                            }

                        })
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with the register call in onCreateView, so each created view holds exactly one
        // registration.
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onUserFollowEvent(followUserEvent: FollowUserEvent) {
        // Updates every row whose user id matches: type 1 marks it followed and any other type
        // marks it unfollowed. notifyItemChanged then rebinds that row.
        recommendUserListAdapter.data
                .forEachIndexed { index, recommendUserBean ->
                    if (recommendUserBean.wxUserInfoSimpleVO.uid == followUserEvent.userId) {
                        recommendUserBean.wxUserInfoSimpleVO.followed = followUserEvent.type == 1 //1是已关注
                        recommendUserListAdapter.notifyItemChanged(index)
                    }
                }
    }

}
