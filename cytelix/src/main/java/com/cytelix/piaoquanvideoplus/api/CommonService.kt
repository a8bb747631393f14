/*
 * Wraps CommonApi calls so callers receive Observables of ResponseDataWrapper from
 * schedulersAndHandleResult, turning optional objects into JSON strings before the form request is
 * built. One lazily created instance is shared, and each call builds a fresh API through
 * HttpService.createCommonApi.
 */
package com.cytelix.piaoquanvideoplus.api

import com.google.gson.Gson
import com.cytelix.piaoquanvideoplus.bean.CommonDataConfig
import com.cytelix.piaoquanvideoplus.http.HttpService
import com.cytelix.piaoquanvideoplus.http.ResponseDataWrapper
import com.cytelix.piaoquanvideoplus.util.schedulersAndHandleResult
import kotlin.LazyThreadSafetyMode
import rx.Observable

class CommonService {

    companion object {

        /**
         * The JvmName keeps this getter from clashing with getInstance(), which Java callers use
         * as the static accessor.
         */
        @get:JvmName("instanceValue")
        val instance: CommonService by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { CommonService() }

        @JvmStatic
        fun getInstance() = instance
    }

    fun loadCommonDataConfig(itemBelong: String): Observable<ResponseDataWrapper<List<CommonDataConfig>>> {
        return schedulersAndHandleResult(HttpService.createCommonApi(CommonApi::class.java).loadCommonDataConfig(itemBelong))
    }
    /**
     * 通用上报
     *
     * @param logType            日志类型
     * @param eventId            业务id
     * @param commonReportExtData 上报内容
     * @param extParams          字符串内容传字符串， 对象内容传map
     */
    fun commonReport(logType: Long, eventId: Int, commonReportExtData: Any? = null,
                     extParams: Any? = null, pageSource: String = ""): Observable<ResponseDataWrapper<String>> {
        // A null payload is sent as an empty string; anything else is JSON-encoded, so a String
        // such as abc arrives quoted.
        val eventData = if (commonReportExtData != null) Gson().toJson(commonReportExtData) else ""

        // Unlike eventData, a String here passes through unquoted; the is Any branch takes every
        // other non-null value, and only null reaches the empty-string branch.
        val extParamStr = when (extParams) {
            is String -> extParams
            is Any -> Gson().toJson(extParams)
            else -> ""
        }
        val api = HttpService.createCommonApi(CommonApi::class.java)
        return schedulersAndHandleResult(api.commonReport(logType, eventId, eventData, extParamStr, pageSource))
    }


    /**
     * 按钮点击
     */
    fun buttonClickReport(pageSource: String, buttonType: String, buttonStatus: Int,
                          extParams: Any?): Observable<ResponseDataWrapper<String>> {
        var params = ""
        extParams?.let { params = Gson().toJson(it) }
        val api = HttpService.createCommonApi(CommonApi::class.java)
        return schedulersAndHandleResult(api.buttonClickReport(pageSource, buttonType, buttonStatus,
                params))
    }
}
