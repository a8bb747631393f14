/*
 * Shows user search results in a vertical list through the shared search-result base class, which
 * calls loadData with the keyword and paging values and then convertData to append each page's
 * users. Requests run through RequestService and are added to mRxManager. A null response becomes
 * an empty result. An error shows the message in a toast and reports onLoadFail. The fragment
 * registers with the default EventBus in onCreateView and unregisters in onDestroyView, so
 * followEvent updates rows only while the view exists.
 */
package com.melrevo.qingquvideo.ui.main.search.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.melrevo.base.util.Utils
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.bean.SearchUserBean
import com.melrevo.qingquvideo.bean.SearchUserResultBean
import com.melrevo.qingquvideo.event.user.FollowUserEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.main.search.adapter.SearchKeywordAdapter
import com.melrevo.qingquvideo.ui.main.search.adapter.SearchUserAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SearchUserFragment : BaseSearchResultFragment<SearchUserResultBean>() {
    override fun getLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
    }

    override fun setAdapter(searchResultItemEntities: MutableList<MultiItemEntity>): SearchKeywordAdapter<MultiItemEntity, BaseViewHolder> {
        return SearchUserAdapter(searchResultItemEntities)
    }

    override fun loadData(keywords: String, pageNo: Int, pageSize: Int, loadDataCallBack: LoadDataCallBack<SearchUserResultBean>) {
        // searchUser takes pageSize before pageNo, the reverse of this method's parameter order,
        // so the arguments are swapped on purpose.
        mRxManager.add(RequestService.getInstance().searchUser(keywords, pageSize, pageNo)
                .subscribe(object : BaseResponseSubscriber<SearchUserResultBean>() {
                    override fun responseOnNext(t: SearchUserResultBean?) {
                        loadDataCallBack.onDataCallBack(t ?: SearchUserResultBean(0, mutableListOf()))
                    }

                    override fun responseOnError(message: String?) {
                        super.responseOnError(message)
                        Toast.makeText(context!!, "$message", Toast.LENGTH_SHORT).show()
                        // Reporting the failure after the toast lets the base class end its
                        // loading state even though no data arrived.
                        loadDataCallBack.onLoadFail()
                    }
                }))
    }

    /**
     * Appends to the existing entities rather than replacing them, so pages accumulate. The return
     * value reports whether this page's user list is non-empty.
     */
    override fun convertData(t: SearchUserResultBean): Boolean {
        searchResultItemEntities.addAll(t.users)
        return Utils.listNotEmpty(t.users)
    }

    /**
     * Returning null supplies no decoration between user rows.
     */
    override fun setItemDecoration(): RecyclerView.ItemDecoration? {
        return null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        EventBus.getDefault().register(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun followEvent(userEvent: FollowUserEvent) {
        // Scans every loaded entity rather than stopping at the first match. For example, an event
        // with type 1 sets followed to true on each matching user, and any other type sets it to
        // false.
        searchResultItemEntities.forEachIndexed { index, multiItemEntity ->
            // 1234: user item type
            if (multiItemEntity.itemType == 1234) {
                // The cast holds because only entities with the user item type reach this line.
                val searchUserBean = multiItemEntity as SearchUserBean
                if (searchUserBean.wxUserInfoSimpleVO.uid == userEvent.userId) {
                    searchUserBean.wxUserInfoSimpleVO.followed =
                        userEvent.type == 1
                    // Rebinds the whole row with no payload, so the follow state is redrawn from
                    // the changed bean.
                    listAdapter.notifyItemChanged(index)
                }
            }
        }
    }
}
