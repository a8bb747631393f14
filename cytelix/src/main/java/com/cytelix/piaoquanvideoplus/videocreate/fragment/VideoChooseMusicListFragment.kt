/*
 * Lists background music for the category in the arguments, or, with no category, for the keyword
 * given to search. Pages come from CreateService into VideoChooseMusicListAdapter. The favourites
 * category is one request of up to 100 items, with load-more turned off. Preview state (selected
 * row, playing, progress) lives in the adapter and is driven by taps and by the chooser activity
 * calling playBgmProgress, playBgmComplete and handleBgMusicView. Page requests go to
 * mPageRxManager, so a new search can drop them. Favourite requests go to mRxManager. Both are
 * cleared when the view is destroyed.
 */
package com.cytelix.piaoquanvideoplus.videocreate.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.CreateService
import com.cytelix.piaoquanvideoplus.bean.FavoriteBean
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicBean
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicCategoryNameBean
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.RxManager
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.videocreate.VideoClipBgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.activity.MusicSearchActivity
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoChooseMusicActivity
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.cytelix.piaoquanvideoplus.videocreate.adapter.VideoChooseMusicListAdapter
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import org.greenrobot.eventbus.EventBus

/**
 * The music of one category (the favourites being one), or the results of a music search. Tapping
 * a piece plays it in the chooser's player; "use" hands it back to the editor as its background
 * music, "stop using" removes the editor's music.
 */
class VideoChooseMusicListFragment : Fragment() {

    /**
     * Holds the favourites-list load and favourite toggles; only onDestroyView clears it, so a new
     * search does not cancel a toggle.
     */
    private val mRxManager = RxManager()
    /** The running page requests; a new search drops them, so a late page of the old keyword is not shown. */
    private val mPageRxManager = RxManager()
    /**
     * Created with the fragment and attached to each new RecyclerView in onCreateView.
     */
    private val adapter = VideoChooseMusicListAdapter(ArrayList())
    /**
     * The last page shown; it changes only when a page arrives, so a failed load-more asks for the
     * same page again.
     */
    private var pageNo = 1
    /**
     * Used only when there is no category, that is, on the search page.
     */
    private var keyword = ""
    /**
     * Set in onCreateView; show and updateFavoriteData need the view to exist.
     */
    private lateinit var emptyView: View

    /**
     * Read from the arguments on every access; it is null when newInstance got null.
     */
    private val category: VideoChooseMusicCategoryNameBean?
        get() = arguments?.getParcelable(ARG_CATEGORY)

    /**
     * Decides both the single favourites request in load and the removal of unfavoured pieces in
     * updateFavoriteData.
     */
    private val isFavoritePage: Boolean
        get() = category?.id == Constants.favoriteId

    /** The chooser holding the player and the editor's request (under the search screen too). */
    private val chooser: VideoChooseMusicActivity?
        get() = activity as? VideoChooseMusicActivity ?: MusicSearchActivity.chooser?.get()

    /**
     * Builds the list and starts the first load; a page without a category waits for search.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_video_choose_music_list, container, false)
        emptyView = view.findViewById(R.id.music_list_empty_layout)
        val recyclerView = view.findViewById<RecyclerView>(R.id.music_list_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        // Marks the piece the editor currently uses, found by the mediaId in the chooser's intent.
        adapter.currentBgmId = currentBgm()?.mediaId
        // Only these two child views raise the child-click callback below, so any child click that
        // is not the use button is the favourite image.
        adapter.addChildClickViewIds(R.id.music_use_button, R.id.music_favorite_image)
        adapter.setOnItemClickListener { _, _, position -> onMusicClick(position) }
        adapter.setOnItemChildClickListener { _, v, position ->
            val music = adapter.getItem(position)
            if (v.id == R.id.music_use_button) useMusic(music) else toggleFavorite(music)
        }
        // Asks for the page after the last one shown.
        adapter.loadMoreModule.setOnLoadMoreListener { load(pageNo + 1) }
        // The favourites list arrives whole, so there is nothing more to load.
        adapter.loadMoreModule.isEnableLoadMore = !isFavoritePage
        if (category != null) load(1)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops running requests so no late response touches the destroyed view.
        mRxManager.clear()
        mPageRxManager.clear()
    }

    /**
     * The editor's current music travels as an extra on the chooser's intent; useMusic removes it
     * on "stop using".
     */
    private fun currentBgm(): BgMusicBean? = chooser?.intent?.getParcelableExtra(Constants.BG_MUSIC_BEAN)

    /** Searches the music by name or singer (the search screen's page). */
    fun search(keyWord: String) {
        // The list is about to be replaced, so the selection is reset, and pages still loading for
        // the old keyword are cancelled before page 1 is asked for.
        keyword = keyWord
        stopAll()
        mPageRxManager.clear()
        load(1)
    }

    fun reQuest() {
        // Reloads page 1 with the current category or keyword.
        load(1)
    }

    private fun load(page: Int) {
        val cate = category
        if (isFavoritePage) {
            // Goes to mRxManager, so a new search does not cancel it.
            mRxManager.add(CreateService.getInstance().listUserFavoriteBgms(0, 100)
                .subscribe(object : BaseResponseSubscriber<List<FavoriteBean>>() {
                    override fun responseOnNext(t: List<FavoriteBean>?) {
                        // Entries without a bgm are dropped, and the rest are marked as favourites
                        // since they come from that list; shown as a complete page 1.
                        show(1, t.orEmpty().mapNotNull { it.bgm?.apply { favorited = true } }, true)
                    }
                }))
            return
        }
        // A category wins over the keyword.
        val request = if (cate != null) CreateService.getInstance().pageCateBgm(cate.id, page, PAGE_SIZE)
        else CreateService.getInstance().musicSearch(keyword, page, PAGE_SIZE)
        mPageRxManager.add(request.subscribe(object : BaseResponseSubscriber<VideoClipBgMusicBean>() {
            override fun responseOnNext(t: VideoClipBgMusicBean?) {
                // A null response or currentPage >= nextPage ends paging. For example, currentPage
                // 3 with nextPage 3 ends it, while currentPage 2 with nextPage 3 leaves more.
                show(page, t?.objs.orEmpty(), t == null || t.currentPage >= t.nextPage)
            }

            override fun responseOnError(message: String?) {
                // pageNo is unchanged, so a retry requests the same page.
                adapter.loadMoreModule.loadMoreFail()
            }
        }))
    }

    private fun show(page: Int, list: List<VideoChooseMusicBean>, end: Boolean) {
        pageNo = page
        // Page 1 replaces the list (a first load or a new search); later pages are appended.
        if (page == 1) adapter.setList(list) else adapter.addData(list)
        if (end) adapter.loadMoreModule.loadMoreEnd(true) else adapter.loadMoreModule.loadMoreComplete()
        // The empty view follows the whole list, not the page just received.
        emptyView.visibility = if (adapter.data.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Tapping the playing piece stops it; another piece is selected and played (looped). */
    private fun onMusicClick(position: Int) {
        // Nothing happens without a chooser, which owns the player.
        val player = chooser ?: return
        // A second tap on the playing row stops it.
        if (position == adapter.selectedPosition && adapter.playing) {
            player.stopPlayer()
            adapter.playing = false
        } else {
            adapter.selectedPosition = position
            adapter.playing = true
            adapter.progress = 0
            val music = adapter.getItem(position)
            // A local path is preferred over the url.
            player.loopPlay(music.musicPath ?: music.musicUrl)
        }
        // A full refresh, because the previously selected row must redraw too.
        adapter.notifyDataSetChanged()
    }

    private fun useMusic(music: VideoChooseMusicBean) {
        val player = chooser ?: return
        // The preview stops before the music is removed or the screen is left.
        player.stopPlayer()
        // "Use" on the piece already in use acts as "stop using"; a piece without an id never
        // matches.
        if (music.musicId != null && music.musicId == adapter.currentBgmId) {
            EventBus.getDefault().post(VideoCreateActivity.RemoveBgMusic(true))
            // Afterwards currentBgm() returns null, so later redraws show no piece in use.
            player.intent.removeExtra(Constants.BG_MUSIC_BEAN)
            stopAll()
            player.removeBgView()
            (activity as? MusicSearchActivity)?.getFragment()?.handleBgMusicView()
            return
        }
        // The path falls back from musicPath to musicUrl to an empty string.
        val bgm = BgMusicBean(path = music.musicPath ?: music.musicUrl ?: "", musicName = music.musicName, mediaId = music.musicId,
            originType = music.originType, isAccompaniment = false, coverUrl = music.coverUrl)
        // The result is set on the chooser, which then finishes; from the search screen, that
        // screen is finished first.
        player.setResult(Constants.RESULT_BG_MUSIC_UI, Intent().putExtra(Constants.BG_MUSIC_BEAN, bgm))
        if (activity is MusicSearchActivity) activity?.finish()
        player.finish()
    }

    private fun toggleFavorite(music: VideoChooseMusicBean) {
        // A piece without an id cannot be favoured or unfavoured.
        val musicId = music.musicId ?: return
        val request = if (music.favorited) CreateService.getInstance().unFavoriteBgmV2(musicId)
        else CreateService.getInstance().favoriteBgmV2(musicId, music.originType)
        mRxManager.add(request.subscribe(object : BaseResponseSubscriber<Long>() {
            override fun responseOnNext(t: Long?) {
                // A copy carries the new state; the rows' own flags are updated only through
                // updateFavoriteData.
                val changed = music.copy(favorited = !music.favorited)
                chooser?.apply {
                    notifyUpdateFavoriteBgmInfo(changed)
                    // Only a new favourite is also passed on for adding to the favourites list.
                    if (changed.favorited) notifyAddFavoriteBgmInfo(changed)
                }
                // With no chooser, or on the search screen, this list updates itself directly.
                if (chooser == null || activity is MusicSearchActivity) updateFavoriteData(changed)
            }

            override fun responseOnError(message: String?) {
                ToastUtil.showToast(message)
            }
        }))
    }

    /** The favourite state of a piece changed: shown on every page, and taken off the favourites page. */
    fun updateFavoriteData(music: VideoChooseMusicBean) {
        // On the favourites page an unfavoured piece is removed rather than redrawn; only its
        // first matching row is removed.
        if (isFavoritePage && !music.favorited) {
            adapter.data.indexOfFirst { it.musicId == music.musicId }.takeIf { it >= 0 }?.let {
                // Removing the selected row clears the selection. A row before it shifts it down,
                // for example selected 4 with row 1 removed becomes 3.
                if (it == adapter.selectedPosition) stopAll()
                else if (it < adapter.selectedPosition) adapter.selectedPosition--
                adapter.removeAt(it)
                emptyView.visibility = if (adapter.data.isEmpty()) View.VISIBLE else View.GONE
            }
            return
        }
        // On other pages every row with that id takes the new flag.
        adapter.data.forEachIndexed { index, item ->
            if (item.musicId == music.musicId) {
                item.favorited = music.favorited
                adapter.notifyItemChanged(index)
            }
        }
    }

    /** A piece was favoured: it goes first on the favourites page. */
    fun addFavoriteData(music: VideoChooseMusicBean) {
        // A piece already listed is not added twice.
        if (adapter.data.any { it.musicId == music.musicId }) return
        // Inserting at 0 moves the selected row down by one, for example 2 becomes 3; no selection
        // (-1) stays as it is.
        if (adapter.selectedPosition >= 0) adapter.selectedPosition++
        adapter.addData(0, music)
        emptyView.visibility = View.GONE
    }

    fun stopAll() {
        // Only the list's state is reset; the chooser's player is not touched here.
        adapter.selectedPosition = -1
        adapter.playing = false
        adapter.notifyDataSetChanged()
    }

    /** Shows again which piece the video uses and whether the selected one still plays. */
    fun handleBgMusicView() {
        adapter.currentBgmId = currentBgm()?.mediaId
        // Without a chooser or player, this also counts as not playing.
        if (chooser?.audioPlayer?.isPlaying != true) adapter.playing = false
        adapter.notifyDataSetChanged()
    }

    fun playBgmProgress(progress: Int) {
        // Progress is ignored unless a row is selected and playing.
        if (adapter.selectedPosition < 0 || !adapter.playing) return
        adapter.progress = progress
        // Only the selected row redraws.
        adapter.notifyItemChanged(adapter.selectedPosition)
    }

    /** The player got the piece ready (or finished it, when it does not loop). */
    fun playBgmComplete() {
        // Acts only when the player exists and reports not playing.
        if (chooser?.audioPlayer?.isPlaying == false && adapter.playing) {
            adapter.playing = false
            adapter.notifyDataSetChanged()
        }
    }

    companion object {
        const val ARG_CATEGORY = "videoChooseMusicCategoryNameBean"
        /**
         * Page size for category and search pages; the favourites request asks for 100 at once.
         */
        private const val PAGE_SIZE = 20

        /**
         * A null category gives the search page, which loads only after search.
         */
        fun newInstance(category: VideoChooseMusicCategoryNameBean?): VideoChooseMusicListFragment {
            return VideoChooseMusicListFragment().apply {
                arguments = Bundle().apply { putParcelable(ARG_CATEGORY, category) }
            }
        }
    }
}
