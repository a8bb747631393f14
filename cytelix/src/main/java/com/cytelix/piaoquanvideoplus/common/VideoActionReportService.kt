/*
 * Sends video action reports through `CommonService.commonReport`. A failed report is retried at
 * once until its `retryCount` reaches `MAX_RETRY_COUNT`, and is then parked in `failTasks`. The
 * next report that succeeds drains `failTasks`, resets each parked task's count and sends it
 * again. This means a parked report waits for some later success, not for a timer. All
 * subscriptions are added to one `RxManager`.
 */
package com.cytelix.piaoquanvideoplus.common

import com.cytelix.piaoquanvideoplus.api.CommonService
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.RxManager

object VideoActionReportService {

    // 请求状态
    const val REPORT_STATUS_WAIT = 0
    const val REPORT_STATUS_REQUESTING = 1
    const val REPORT_STATUS_SUCCESS = 2
    const val REPORT_STATUS_FAIL = 3

    private val actionReportRxManager = RxManager()
    private const val MAX_RETRY_COUNT = 3
    private val failTasks = mutableListOf<VideoActionReportTask>()


    /**
     * 添加请求任务
     */
    fun addReportTask(pageSource: String, businessType: String, videoId: Int) {
        executeReportTask(VideoActionReportTask(pageSource, businessType,
            VideoActionReportParams(videoId), 0, System.nanoTime()))
    }

    /**
     * 执行请求任务
     */
    internal fun executeReportTask(task: VideoActionReportTask) {
        // `retryCount` starts at 0, so a task is sent at counts 0, 1 and 2; once the count reaches
        // 3, the task is parked instead of sent.
        if (task.retryCount < MAX_RETRY_COUNT) {
            actionReportRxManager.add(CommonService.getInstance()
                .commonReport(70, 100, BusinessType(task.businessType),
                    task.videoActionReportParams, task.pageSource)
                .subscribe(object : BaseResponseSubscriber<String>() {
                    override fun responseOnNext(t: String) {
                        // Each parked task is resubmitted with a fresh count of 0; if it fails
                        // three more times, it lands back in `failTasks`.
                        if (!failTasks.isEmpty()) {
                            val iterator = failTasks.iterator()
                            while (iterator.hasNext()) {
                                val task = iterator.next()
                                task.retryCount = 0
                                executeReportTask(task)
                                iterator.remove()
                            }
                        }
                    }

                    override fun responseOnError(message: String) {
                        super.responseOnError(message)
                        // There is no delay: the next attempt goes out as soon as the error
                        // arrives.
                        task.retryCount = task.retryCount + 1
                        executeReportTask(task)
                    }
                }))
        } else {
            failTasks.add(task)
        }

    }

    data class VideoActionReportTask(val pageSource: String,
                                     val businessType: String,
                                     val videoActionReportParams: VideoActionReportParams,
                                     var retryCount: Int = 0,
                                     val taskId: Long = 0)

    data class VideoActionReportParams(
        val videoId: Int)
}
