/*
 * Tracks which videos in a list the user has actually seen and reports their ids to the server,
 * using a local SQLite table as a queue. The visibility checks on the RecyclerView collect
 * BrowsedVideoId values. reportBrowsedVideo stores these as BrowseVideo rows, and
 * reportUnReportVideos then sends every row with status NOT for that source page. Rows move from
 * NOT to ING before the request is sent, then to SUCCESS or back to NOT once the response arrives.
 * deleteReportedVideos removes SUCCESS rows, and resetReportFailVideoStatus returns rows stuck in
 * ING to NOT.
 */
package com.melrevo.qingquvideo.common

import android.app.Activity
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.brimetra.weatherapp.extensions.byVideoIdAndSourcePage
import com.brimetra.weatherapp.extensions.parseList
import com.brimetra.weatherapp.extensions.toContentValues
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.melrevo.base.util.Utils
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.bean.BrowsedVideoId
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.common.sqlite.database
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_VIDEO
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction

private const val TAG = "datbase"

/** 上报状态：未上报 */
const val REPORT_STATUS_NOT = 1
/** 上报状态：上报中 */
const val REPORT_STATUS_ING = 2
/** 上报状态：上报成功 */
const val REPORT_STATUS_SUCCESS = 3

/**
 * 入库 videoId
 */
fun addVideo2Report(context: Context, browseVideos: List<BrowseVideo>, sourcePage: String) {
  context.database.use {
    // The transaction lets all lookups and inserts for the batch commit together instead of one
    // commit per video.
    transaction {
      browseVideos.forEach {
        // A row is inserted only when this lookup for the videoId and sourcePage returns nothing,
        // so calling again with the same ids adds no duplicate rows.
        val videos = select(BrowseVideo.TABLE_NAME).byVideoIdAndSourcePage(it.videoId, sourcePage).parseList{BrowseVideo(HashMap(it))}
        if (videos.isEmpty()) {
          // insertWithOnConflict returns the new row id, or -1 on failure; the value is only
          // logged.
          val insertResult = insertWithOnConflict(BrowseVideo.TABLE_NAME, null, it.map.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE)
          log("插入 result = " + insertResult + ", videoId = " + it.videoId)
        }
      }
    }
  }
}

/**
 * 获取待上报的视频ID
 */
fun getUnReportVideos(context: Context, sourcePage: String): List<BrowseVideo> {
  return context.database.use {
    // Only NOT rows of this page are picked, so rows already in flight (ING) or done (SUCCESS) are
    // not sent again.
    select(BrowseVideo.TABLE_NAME)
        .whereSimple("reportStatus = ? AND sourcePage = ?", REPORT_STATUS_NOT.toString(), sourcePage)
        .parseList{BrowseVideo(HashMap(it))}
  }
}

/**
 * 修改多个视频的上报状态
 */
fun updateVideosStatus(context: Context, ids: List<BrowseVideo>, status: Int, sourcePage: String) {
  context.database.use {
    transaction {
      ids.forEach {
        // This mutates the caller's BrowseVideo objects, so the list passed in also shows the new
        // status; each row is matched by videoId, _id and sourcePage, and its whole map is written
        // back.
        it.reportStatus = status
        update(BrowseVideo.TABLE_NAME, it.map.toContentValues(),"videoId=? AND _id=? AND sourcePage=?"
            , arrayOf(it.videoId.toString(), it._id.toString(), sourcePage))
      }
    }
  }
}

/**
 * 上报待上报的视频 ID
 */
fun reportUnReportVideos(context: Context, sourcePage: String, abInfoData: String? = "", pageCategoryId: Int = -1) {
  val ids = getUnReportVideos(context, sourcePage)
  // Marking the rows ING before the request keeps a second call from selecting the same rows while
  // this one is pending; with an empty list this step changes nothing.
  updateVideosStatus(context, ids, REPORT_STATUS_ING, sourcePage)
  val idString = StringBuilder()
  if (ids.isNotEmpty()) {
    // Joins the ids with commas and no trailing separator, e.g. videos 5, 9 and 12 become
    // "5,9,12".
    for (index in 0..(ids.size -1)) {
      idString.append(ids[index].videoId.toString())
      if (index != ids.lastIndex) idString.append(",")
    }
    rxManager.add(RequestService.instance.reportVideoBrowse(idString.toString(), sourcePage, abInfoData, pageCategoryId)
        .subscribe(object : BaseResponseSubscriber<String>() {
          override fun responseOnNext(t: String) {
            // SUCCESS rows stay in the table until deleteReportedVideos removes them.
            updateVideosStatus(context, ids, REPORT_STATUS_SUCCESS, sourcePage)
            log("在$sourcePage ，$abInfoData , $pageCategoryId ,成功上报了视频ID：$idString")
          }

          override fun responseOnError(message: String) {
            super.responseOnError(message)
            log("在$sourcePage , $abInfoData 上报失败视频ID：$idString")
            // Going back to NOT lets the next reportUnReportVideos call for this page retry these
            // ids.
            updateVideosStatus(context, ids, REPORT_STATUS_NOT, sourcePage)
          }
        }))
  }
}

/**
 * 单独上报视频观看ID
 */
fun reportVideoView(videoId: Int, pageSource: String) {
  // Sends one id directly, without the table, so nothing is stored, retried or tracked; both
  // callbacks do nothing beyond the base handling.
  rxManager.add(RequestService.instance.reportVideoBrowse(videoId.toString(), pageSource, "")
      .subscribe(object : BaseResponseSubscriber<String>() {
        override fun responseOnNext(t: String) {
        }

        override fun responseOnError(message: String) {
          super.responseOnError(message)
        }
      }))
}

/**
 * 删除已上报的视频 ID
 */
fun deleteReportedVideos(context: Context) {
  context.database.use {
    // Only SUCCESS rows are removed; NOT and ING rows remain queued.
    delete(BrowseVideo.TABLE_NAME, "reportStatus=? ", arrayOf(REPORT_STATUS_SUCCESS.toString()))
  }
}

/**
 * 将上报状态为 ING 的视频状态重置
 */
fun resetReportFailVideoStatus(context: Context) {
  context.database.use {
    // Without this, rows left in ING by a request that never completed would never be selected
    // again, because getUnReportVideos only reads NOT rows.
    execSQL("update BrowseVideoTable SET reportStatus = $REPORT_STATUS_NOT where reportStatus = $REPORT_STATUS_ING")
  }
}


/**
 * All database logging goes through Debuger under TAG.
 */
private fun log(message: String) = Debuger.printfError(TAG, message)

/** 当滚动停住或滚动过程中，判断整个列表可见视频是否超过了 50% */
fun detectListVisibleVideoItems(
    recyclerView: RecyclerView,
    layoutManager: RecyclerView.LayoutManager,
    adapter: BaseQuickAdapter<MultiItemEntity, BaseViewHolder>,
    toBeReportBrowseIds: MutableList<BrowsedVideoId>,
    activity: Activity?,
    sourcePage: String,
    reportImmediately: Boolean = true,
    abInfoData: String? = "", pageCategoryId: Int = -1
) {
  val firstVisibleItem = Utils.findFirstVisibleItemPosition(layoutManager)
  val lastVisibleItem = Utils.findLastVisibleItemPosition(layoutManager)
  Debuger.printfError("firstVisibleItem = $firstVisibleItem , lastVisibleItem = $lastVisibleItem")
  // Guards against positions of -1 or past the end of adapter.data (e.g. an empty list) before
  // indexing.
  if (firstVisibleItem in 0..adapter.data.lastIndex && lastVisibleItem in 0..adapter.data.lastIndex && firstVisibleItem <= lastVisibleItem) {
    (firstVisibleItem..lastVisibleItem).forEach {
      val multiItem = adapter.data[it]
      if (multiItem.itemType == VIDEO_LIST_ITEM_VIDEO) { // 视频类型的条目
        val videoBean = multiItem as VideoBean
        Debuger.printfError("浏览了视频ID：" + videoBean.id)
        // Ids already collected are skipped, so each video is added at most once per list.
        if (!toBeReportBrowseIds.contains(BrowsedVideoId(videoBean.id))) {
          // Only the first and last visible items can be clipped by the list edges, so only they
          // are measured; any item in between counts as fully visible. The child index is taken as
          // the item's offset from the first visible position.
          val firstView =  if (layoutManager is LinearLayoutManager && (it == firstVisibleItem || it == lastVisibleItem)) {
            layoutManager.getChildAt(it - firstVisibleItem)
          } else null
          var visibleEnough = true // 该 item 可见区域是否超过 50% ，默认是
          if (firstView != null) {
            val firstViewLocation = IntArray(2)
            firstView.getLocationOnScreen(firstViewLocation)
            val viewTop = firstViewLocation[1]
            val viewBottom = firstViewLocation[1] + firstView.height

            val listViewLocation = IntArray(2)
            recyclerView.getLocationOnScreen(listViewLocation)
            val listViewTop = listViewLocation[1]
            val listViewBottom = listViewLocation[1] + recyclerView.height
            var visibleHeight = 0
            // Example: the item is 400 px tall with its top at 100, and the list top is at 300.
            // The item's bottom is 500, so 200 px show, giving 0.5 and counting as enough. For the
            // last item with the list bottom at 1000 and the item top at 850, 150/400 = 0.375 is
            // not enough.
            if (it == firstVisibleItem) {
              visibleHeight = viewBottom - listViewTop
            } else if (it == lastVisibleItem) {
              visibleHeight = listViewBottom - viewTop
            }
            val visiblePercent = visibleHeight / (firstView.height * 1.0f)
            visibleEnough = !(visiblePercent < 0.5f)
            Debuger.printfError("visibleArea", "position = $it , viewTop = ${firstViewLocation[1]} , viewBottom = ${(firstViewLocation[1] + firstView.height)} , " +
                "listViewTop = ${listViewLocation[1]} , listViewBottom = ${(listViewLocation[1] + recyclerView.height)}\n" +
                " visibleHeight = $visibleHeight , visiblePercent = $visiblePercent , itemVisibleEnough = $visibleEnough ")
          }
          if (visibleEnough) {
            Debuger.printfError("视频${videoBean.id}，可见超过50%，上报咯")
            toBeReportBrowseIds.add(BrowsedVideoId(videoBean.id))
          }
        }
      }
    }
  }
  // Passing false lets the caller keep collecting ids and call reportBrowsedVideo later.
  if (reportImmediately) {
    reportBrowsedVideo(activity, toBeReportBrowseIds, sourcePage, abInfoData, pageCategoryId)
  }
}

fun reportBrowsedVideo(
    activity: Activity?,
    toBeReportBrowseIds: List<BrowsedVideoId>,
    sourcePage: String,
    abInfoData: String? = "", pageCategoryId: Int = -1
) {
  // With a null activity, nothing is stored or sent; the activity serves as the Context for the
  // database.
  activity?.apply {
    // Copies the ids into a new list before they are turned into BrowseVideo rows for this
    // sourcePage.
    val ids = mutableListOf<BrowsedVideoId>().apply { addAll(toBeReportBrowseIds) }
    val browseVideos = mutableListOf<BrowseVideo>().apply {
      ids.forEach {
        add(BrowseVideo(it.videoId,sourcePage))
      }
    }
    addVideo2Report(this, browseVideos, sourcePage)
    // This also sends NOT rows left from earlier failed attempts for the same page, not just the
    // ids added here.
    reportUnReportVideos(this, sourcePage, abInfoData, pageCategoryId)
  }
}

/** 判断列表首尾视频的可见比例：超过 50% 时记录开始可见时间，低于 20% 时若已持续可见超过 VISIBLE_DURATION_MILLS 则加入待上报 */
fun detectWhenScrolling(
    recyclerView: RecyclerView,
    layoutManager: RecyclerView.LayoutManager,
    adapter: BaseQuickAdapter<MultiItemEntity, BaseViewHolder>, toBeReportBrowseIds: MutableList<BrowsedVideoId>
) {
  val firstVisibleItem = Utils.findFirstVisibleItemPosition(layoutManager)
  val lastVisibleItem = Utils.findLastVisibleItemPosition(layoutManager)
  // Same bounds guard as in detectListVisibleVideoItems; this function never sends anything, it
  // only fills toBeReportBrowseIds.
  if (firstVisibleItem in 0..adapter.data.lastIndex && lastVisibleItem in 0..adapter.data.lastIndex && firstVisibleItem <= lastVisibleItem) {
    (firstVisibleItem..lastVisibleItem).forEach {
      val multiItem = adapter.data[it]
      if (multiItem.itemType == VIDEO_LIST_ITEM_VIDEO) { // 视频类型的条目
        val videoBean = multiItem as VideoBean
        Debuger.printfError("浏览了视频ID：" + videoBean.id)
        if (!toBeReportBrowseIds.contains(BrowsedVideoId(videoBean.id))) { // 入库的数据不设置滚动时的上报时间
          // Only the edge items are timed here; items fully inside the list get no start time from
          // this function.
          if (layoutManager is LinearLayoutManager && (it == firstVisibleItem || it == lastVisibleItem)) {
            val firstView = layoutManager.getChildAt(it - firstVisibleItem)
            if (firstView != null) {
              val firstViewLocation = IntArray(2)
              firstView.getLocationOnScreen(firstViewLocation)
              val viewTop = firstViewLocation[1]
              val viewBottom = firstViewLocation[1] + firstView.height

              val listViewLocation = IntArray(2)
              recyclerView.getLocationOnScreen(listViewLocation)
              val listViewTop = listViewLocation[1]
              val listViewBottom = listViewLocation[1] + recyclerView.height
              var visibleHeight = 0
              if (it == firstVisibleItem) {
                visibleHeight = viewBottom - listViewTop
              } else if (it == lastVisibleItem) {
                visibleHeight = listViewBottom - viewTop
              }
              val visiblePercent = visibleHeight / (firstView.height * 1.0f)
              // Timing works with two thresholds. The start time is set once the item reaches at
              // least 50% visible. When it later drops below 20%, it is added only if more than
              // VISIBLE_DURATION_MILLS has passed. For example, visible from t=0 and dropping
              // below 20% at t=1500 adds it. Between 20% and 50%, nothing changes.
              if (visiblePercent < 0.2f) {
                if (videoBean.listVisibleStartTime != 0L) {
                  if (System.currentTimeMillis() - videoBean.listVisibleStartTime > VISIBLE_DURATION_MILLS) {
                    Debuger.printfError("浏览了视频ID：" + videoBean.id + " 【" + videoBean.title + "】,且持续时间超过了" +
                        VISIBLE_DURATION_MILLS + " ms,加入待上报")
                    toBeReportBrowseIds.add(BrowsedVideoId(videoBean.id))
                  }
                  // The timer resets whether or not the item was added, so its next appearance
                  // starts a new measurement.
                  videoBean.listVisibleStartTime = 0L
                }
              } else if (visiblePercent >= 0.5f) {
                if (videoBean.listVisibleStartTime == 0L) {
                  videoBean.listVisibleStartTime = System.currentTimeMillis()
                }
              }
            }
          }
        }
      }
    }
  }
}

/** 一个视频在列表中可视完整的时间：超过了这个时间会被上报 */
const val VISIBLE_DURATION_MILLS = 1000L
