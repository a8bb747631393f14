/*
 * Shows the user's server drafts in a paged list and lets them open, copy or delete drafts.
 * getData fetches a page using the last shown draft's updateTimestamp as the cursor, or 0 for the
 * first page, then either replaces or extends the adapter's list. isManage decides whether an item
 * tap opens the editor or toggles selection. The delete button sends every selected draft's id in
 * one bulk request. Each request's subscription is added to mRxManager.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.DraftService
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.loadMoreEndAuto
import com.cytelix.piaoquanvideoplus.videocreate.adapter.MyDraftListAdapter
import com.cytelix.piaoquanvideoplus.videocreate.draft.ListUserDraftBoxItem
import com.lxj.xpopup.XPopup
import kotlinx.android.synthetic.main.activity_my_draft_list.*

/**
 * My drafts: the user's drafts on the server, newest first, paged by the last one's time. A tap opens the
 * draft in the editor; "管理" switches to choosing drafts to delete; an item's "more" copies or deletes it.
 */
class MyDraftListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    private val mAdapter = MyDraftListAdapter(mutableListOf())
    // In manage mode, taps toggle isSelected instead of opening the draft, and the delete button
    // is shown.
    private var isManage = false

    companion object {
        /**
         * The page size asked of the server; a page shorter than this marks the end of the list.
         */
        const val PAGE_SIZE = 20

        /** type: where it is opened from (3 the upload options). */
        fun launchActivity(context: Context?, type: Int) {
            // A null context starts nothing.
            context?.startActivity(Intent(context, MyDraftListActivity::class.java).putExtra("type", type))
        }
    }

    override fun getLayoutId() = R.layout.activity_my_draft_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        draft_back.setOnClickListener { finish() }
        draft_manage_text.setOnClickListener { setManage(!isManage) }
        draft_recycler_view.layoutManager = LinearLayoutManager(this)
        draft_recycler_view.adapter = mAdapter
        draft_swipe_refresh_layout.setOnRefreshListener(this)
        // Load-more continues from the last shown item's timestamp.
        mAdapter.loadMoreModule.setOnLoadMoreListener { getData(false) }
        mAdapter.setOnItemClickListener { _, _, position ->
            val item = mAdapter.getItem(position)
            if (isManage) {
                item.isSelected = !item.isSelected
                mAdapter.notifyItemChanged(position)
            } else {
                VideoCreateActivity.launchActivity(this, item.draftboxId ?: "", item.dataVersionCode, false, item.title ?: "")
            }
        }
        mAdapter.addChildClickViewIds(R.id.iv_more_handle)
        mAdapter.setOnItemChildClickListener { _, _, position -> showMore(mAdapter.getItem(position)) }
        // Sends only the items selected now; deleteDrafts returns at once when none are selected.
        draft_delete_button.setOnClickListener { deleteDrafts(mAdapter.data.filter { it.isSelected }) }
        // The full-screen loader is shown only for this first load, and requestComplete hides it.
        draft_loading_layout.visibility = View.VISIBLE
        getData(true)
    }

    /** Back from the editor the drafts may have changed. */
    override fun onRestart() {
        super.onRestart()
        // Reloads from the first page each time the screen comes back to the front.
        getData(true)
    }

    override fun onRefresh() {
        getData(true)
    }

    private fun setManage(manage: Boolean) {
        // setStatusVisible runs only when the mode actually changes; for example, setManage(false)
        // while not managing skips it.
        if (manage != isManage) mAdapter.setStatusVisible()
        isManage = manage
        draft_manage_text.text = if (manage) "完成" else "管理"
        draft_delete_button.visibility = if (manage) View.VISIBLE else View.GONE
    }

    private fun getData(refresh: Boolean) {
        // The cursor is 0 on a refresh or when the list is empty, so both ask for the first page;
        // otherwise the page starts after the last shown item.
        val lastTimestamp = if (refresh || mAdapter.data.isEmpty()) 0L else mAdapter.data.last().updateTimestamp
        mRxManager.add(DraftService.instance.listUserDraftbox(lastTimestamp, PAGE_SIZE)
            .subscribe(object : BaseResponseSubscriber<List<ListUserDraftBoxItem>>() {
                override fun responseOnNext(t: List<ListUserDraftBoxItem>?) {
                    // A refresh replaces the list, while a later page is appended, with a null
                    // answer treated as empty.
                    if (refresh) mAdapter.setList(t) else mAdapter.addData(t ?: listOf())
                    // Example: 20 items with PAGE_SIZE 20 allow another load; 7 items or a null
                    // list end loading.
                    if ((t?.size ?: 0) < PAGE_SIZE) mAdapter.loadMoreEndAuto() else mAdapter.loadMoreModule.loadMoreComplete()
                }

                override fun responseOnError(message: String?) {
                    ToastUtil.showToast(message ?: "加载失败")
                    // Puts the load-more footer into its failed state.
                    mAdapter.loadMoreModule.loadMoreFail()
                }

                override fun requestComplete() {
                    draft_loading_layout.visibility = View.GONE
                    draft_swipe_refresh_layout.isRefreshing = false
                    // Hides both loading indicators and shows the empty view when no drafts
                    // remain.
                    draft_empty_layout.visibility = if (mAdapter.data.isEmpty()) View.VISIBLE else View.GONE
                }
            }))
    }

    private fun showMore(item: ListUserDraftBoxItem) {
        // Choice 0 copies the draft; any other choice deletes only this one.
        XPopup.Builder(this).asCenterList(null, arrayOf("复制", "删除")) { position, _ ->
            if (position == 0) copyDraft(item) else deleteDrafts(listOf(item))
        }.show()
    }

    private fun copyDraft(item: ListUserDraftBoxItem) {
        // A missing title gives just the suffix as the copy's title.
        val title = (item.title ?: "") + "副本"
        mRxManager.add(DraftService.instance.copyDraft(item.draftboxId ?: "", title, 1)
            .subscribe(object : BaseResponseSubscriber<String>() {
                override fun responseOnNext(t: String?) {
                    // The answer and the new title go to item.clone, and the clone is inserted at
                    // the top; a null answer inserts nothing but the list still scrolls to the
                    // top.
                    t?.let { mAdapter.addData(0, item.clone(it, title)) }
                    draft_recycler_view.scrollToPosition(0)
                }
            }))
    }

    private fun deleteDrafts(items: List<ListUserDraftBoxItem>) {
        if (items.isEmpty()) return
        // All ids go in one comma-joined string, such as "a,b,c"; a missing id becomes an empty
        // entry.
        mRxManager.add(DraftService.instance.deleteDraftsInBulk(items.joinToString(",") { it.draftboxId ?: "" })
            .subscribe(object : BaseResponseSubscriber<String>() {
                override fun responseOnNext(t: String?) {
                    // Rows are removed on screen only after the server's success answer.
                    items.forEach { mAdapter.remove(it) }
                    draft_empty_layout.visibility = if (mAdapter.data.isEmpty()) View.VISIBLE else View.GONE
                    // When nothing is left, manage mode ends and the delete button is hidden.
                    if (mAdapter.data.isEmpty()) setManage(false)
                }

                override fun responseOnError(message: String?) {
                    ToastUtil.showToast(message ?: "删除失败")
                }
            }))
    }
}
