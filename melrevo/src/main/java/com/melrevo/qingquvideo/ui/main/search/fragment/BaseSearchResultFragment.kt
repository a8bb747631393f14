/*
 * Pages search results for one tab and drops stale responses with a generation counter. A new
 * keyword or a clear raises searchGeneration, and a load-more callback whose captured generation
 * no longer matches does nothing, so pages for an earlier keyword never reach the current list.
 * Subclasses supply the layout manager, adapter, decoration, the request and the conversion of a
 * response into rows. The base class owns the shared row list the adapter is built over and keeps
 * pageNo, keyword and the load-more state in step.
 */
package com.melrevo.qingquvideo.ui.main.search.fragment

import android.support.v7.widget.RecyclerView
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.base.BaseFragment
import com.melrevo.qingquvideo.ui.main.search.adapter.SearchKeywordAdapter
import com.melrevo.qingquvideo.util.loadMoreEndAuto

/**
 * A tab of search results: the first page comes from SearchActivity's combined search
 * ([setSearchResultData]), the next ones from [loadData] as the list scrolls to its end.
 */
abstract class BaseSearchResultFragment<T> : BaseFragment() {
    interface LoadDataCallBack<T> {
        fun onDataCallBack(t: T)
        fun onLoadFail()
    }

    val searchResultItemEntities: MutableList<MultiItemEntity> = mutableListOf()
    /**
     * Created lazily on first use, in pageInit or setSearchResultData, and always over
     * searchResultItemEntities, so appending to that list changes the adapter's data.
     */
    val listAdapter: SearchKeywordAdapter<MultiItemEntity, BaseViewHolder> by lazy { setAdapter(searchResultItemEntities) }
    private var keyword = ""
    private var pageNo = 1
    private val pageSize = 20
    private var searchGeneration = 0

    override fun getLayoutId() = R.layout.layout_recycler_view

    override fun pageInit() {
        val recyclerView = mRootView!!.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = getLayoutManager()
        setItemDecoration()?.let { recyclerView.addItemDecoration(it) }
        listAdapter.bindToRecyclerView(recyclerView)
        listAdapter.setEmptyView(R.layout.layout_list_empty_search)
        listAdapter.setOnLoadMoreListener({
            val requestGeneration = searchGeneration
            // Asks for pageNo + 1 and raises pageNo only on success, so a failed page is asked for
            // again on retry.
            loadData(keyword, pageNo + 1, pageSize, object : LoadDataCallBack<T> {
                override fun onDataCallBack(t: T) {
                    if (requestGeneration != searchGeneration) return
                    pageNo++
                    val start = searchResultItemEntities.size
                    if (convertData(t)) {
                        listAdapter.notifyItemRangeInserted(start, searchResultItemEntities.size - start)
                        listAdapter.loadMoreComplete()
                    } else {
                        // A response that adds no rows ends paging for this keyword.
                        listAdapter.loadMoreEndAuto()
                    }
                }

                override fun onLoadFail() {
                    if (requestGeneration != searchGeneration) return
                    listAdapter.loadMoreFail()
                }
            })
        }, recyclerView)
    }

    /** The first page of the results for [keyword], [count] results in all. */
    fun setSearchResultData(t: T, count: Int, keyword: String) {
        this.keyword = keyword
        listAdapter.keyword = keyword
        pageNo = 1
        searchGeneration++
        searchResultItemEntities.clear()
        convertData(t)
        // setNewData also turns paging on again after the last keyword's pages ran out
        listAdapter.setNewData(searchResultItemEntities)
        // With count 15 and 15 rows on the first page paging ends at once. With count 50 and 20
        // rows it stays open.
        if (searchResultItemEntities.size >= count) listAdapter.loadMoreEndAuto() else listAdapter.loadMoreComplete()
    }

    fun clearSearchResultData() {
        // Raising the generation here also discards any page still loading for the cleared
        // keyword.
        searchGeneration++
        searchResultItemEntities.clear()
        // The list was cleared in place, so the adapter sharing it must be told of the change.
        listAdapter.notifyDataSetChanged()
    }

    abstract fun getLayoutManager(): RecyclerView.LayoutManager

    abstract fun setAdapter(searchResultItemEntities: MutableList<MultiItemEntity>): SearchKeywordAdapter<MultiItemEntity, BaseViewHolder>

    abstract fun loadData(keywords: String, pageNo: Int, pageSize: Int, loadDataCallBack: LoadDataCallBack<T>)

    /** Adds the results of [t] to the list; false when it held none. */
    abstract fun convertData(t: T): Boolean

    /**
     * Null adds no decoration.
     */
    abstract fun setItemDecoration(): RecyclerView.ItemDecoration?
}
