/*
 * Holds app-wide constants and shared mutable settings in one singleton: string keys, ffmpeg-style
 * codec options, timeouts, size limits, and enums for message tabs, message item kinds and system
 * notification kinds. InMessageTabType and NotifyType map a numeric code, or a tab name, back to
 * an entry by scanning all entries and falling back to a default entry. RES_TAB and RES_NAME build
 * new, index-aligned lists on every read. The var fields are shared state that any caller can
 * overwrite, so readers always see the last value written.
 */
package com.cytelix.piaoquanvideoplus

object Constants {

    var isOpenDraft = false

    var isChangeAlbumType: Boolean = false
    val MUSIC_SEARCH_ID: Int = 1193046

    val UI_TIPS = "UI_TIPS"
    val OPEN_MESSAGE_TAB_TYPE = "OPEN_MESSAGE_TAB_TYPE"
    val OPEN_MESSAGE_CLICK_ID = "OPEN_MESSAGE_CLICK_ID"

    const val TAB_DATA_TAG = "TAB_DATA_TAG"

    val MERGE_AVATAR_RIGHT_TAG = "MERGE_AVATAR_RIGHT_TAG"

    val DraftData = "DraftData"
    /**
     * Evaluates to 3000.
     */
    val AVMUXER_FPS = 25
    val AVMUXER_VIDEO_RATE = 3 * 1000
    val AUDIO_SAMPLE_RATE = 44100
    val AUDIO_CHANNLE_COUNT = 2
    val AUDIO_SAMPLE_CHANNELS = 12

    /**
     * Fragments of ffmpeg command-line options: libx264 with the veryfast preset and baseline
     * profile, AAC audio, or the Android MediaCodec H.264 encoder. They are var, so any caller can
     * replace them before they are read.
     */
    var CODEC_LIBX264 = "-c:v libx264 -preset veryfast -profile:v baseline"
    var CODEC_AAC = "-c:a aac"
    var CODEC_MEDIACODEC = "-c:v h264_mediacodec"


    val REFRESH = 0
    var DEFAULT_PRE_REQUEST_SIZE = 2
    /**
     * Evaluated once, when Constants is first initialized. If App.get() returns null at that
     * moment, SPTAG is null and stays null.
     */
    val SPTAG = App.get()?.let { it.getPackageName() }

    @JvmField
    var TIMEOUT_CONNECTION = 30
    @JvmField
    var TIMEOUT_READ = 30
    val CUSTOM_TIMEOUT_READ = 5
    /**
     * 10 * 60 * 1000 = 600,000 ms, which is ten minutes.
     */
    const val MESSAGE_BG_INTERVAL_TIME: Long = 10 * 60 * 1000L

    /**
     * The escaped outer quotes are part of the value, so the JSON object is wrapped in literal
     * double-quote characters.
     */
    val VIDEO_UPLOAD = "\"{\"source\": \"videoUpload\"}\"" //视频

    val VIDEO_COMPOSE = "\"{\"source\": \"videoCompose\"}\""//视频化

    @JvmField
    var favoriteName = "收藏"

    @JvmField
    var favoriteId = Integer.MAX_VALUE

    val SAVE_VIDEO_TO_PIC = "SAVE_VIDEO_TO_PIC"
    val BG_MUSIC_PARTID = Integer.MAX_VALUE
    val BG_MUSIC_BEAN = "BG_MUSIC_BEAN"
    val RESULT_BG_MUSIC_UI = 2

    @JvmField
    var VIDEO_CHOOSE_MUSIC_CATEGORY_NAME_BEAN = "videoChooseMusicCategoryNameBean"

    val IS_RESEND_VIDEO = "IS_RESEND_VIDEO"

    val LOADMORE = 1

    const val showVideoCreateTips = "showVideoCreateTips"
    const val isClickDraftBtn="isClickDraftBtn"
    const val isShowVideoCreateTips="isShowVideoCreateTips"
    const val VIDEO_CREATE_DRAFT_ID = "VIDEO_CREATE_DRAFT_ID"

    // 消息页源头类型
    enum class InMessageTabType constructor(type: Int, tab_name: String, objType: String) {
        /**
         * Each entry pairs a numeric tab code with a display name and an objType string. The
         * objType for COMMENT is empty.
         */
        FANS(type = 1, tab_name = "粉丝", objType = "speedApp_msgTab_fansMsgButton"),
        LIKE(type = 2, tab_name = "喜欢", objType = "speedApp_msgTab_likeMsgButton"),
        SHARE(type = 3, tab_name = "分享", objType = "speedApp_msgTab_shareMsgButton"),
        COMMENT(type = 4, tab_name = "评论", objType = ""),
        NOTIFY(type = 5, tab_name = "通知", objType = "speedApp_msgTab_systemMsgButton");

        /**
         * tabtype and tabName are var, so the lookups below compare against whatever values they
         * currently hold.
         */
        var tabtype = type
        val objType = objType
        var tabName = tab_name

        companion object {

            /**
             * Returns the first entry, in declaration order, whose code matches. An unknown code
             * such as 0 or 6 yields FANS instead of an error.
             */
            fun getByType(tabType: Int): InMessageTabType {
                for (type in InMessageTabType.values()) {
                    if (type.tabtype == tabType) {
                        return type
                    }
                }
                return FANS
            }

            /**
             * Uses exact, case-sensitive string equality. An unmatched name also yields FANS.
             */
            fun getByName(tabName: String): InMessageTabType {
                for (type in InMessageTabType.values()) {
                    if (type.tabName == tabName) {
                        return type
                    }
                }
                return FANS
            }
        }
    }

    /**
     * The codes run 1 to 9 and then jump to 16 and 17. There is no reverse lookup, so callers read
     * type_ directly.
     */
    enum class MessageItemType(type_: Int) {

        ShareNewsSingle(type_ = 1),
        ShareNewsMerge(type_ = 2),
        Fans(type_ = 3),
        LikeSingle(type_ = 4),
        LikeMerge(type_ = 5),
        ShareSingle(type_ = 6),
        ShareMerge(type_ = 7),
        Notify(type_ = 8),
        UserAvatar(type_ = 9),
        ShareNewsDesSingle(type_ = 16),
        ShareNewsDesComment(type_ = 17);

        var type_ = type_


    }

    /**
     * Four drawables in the order fans, like, share, notify. There is no entry for comments.
     */
    val RES_TAB: ArrayList<Int>
        get() {
            val mTabRes: ArrayList<Int> = ArrayList()
            mTabRes.add(R.mipmap.message_header_fans)
            mTabRes.add(R.mipmap.message_header_like)
            mTabRes.add(R.mipmap.message_header_share)
            mTabRes.add(R.mipmap.message_header_notify)
            return mTabRes
        }
    /**
     * Index-aligned with RES_TAB. Each string equals the tabName of FANS, LIKE, SHARE or NOTIFY,
     * so getByName(RES_NAME[i]) returns the matching enum entry.
     */
    val RES_NAME: ArrayList<String>
        get() {
            val mTabName: ArrayList<String> = ArrayList()
            mTabName.add("粉丝")
            mTabName.add("喜欢")
            mTabName.add("分享")
            mTabName.add("通知")
            return mTabName
        }

    /*通知系统消息类型*/
    enum class NotifyType(val type: Int, val actionDesc: String = "", val title: String = "", val left: String = "", val mid: String = "", val right: String = "", val spanColor: String = "#02D582") {
        /**
         * Each code from 501 to 510 carries an action label, a title and a sentence split into
         * left, mid and right parts. spanColor is a hex color string, here either #02D582 or
         * #F0005B.
         */
        PUBLISH_SUCCESS(type = 501, actionDesc = "立即分享", title = "视频审核通知", left = "您制作的视频已经", mid = "发布成功", right = ", 快去分享给好友观看吧!", spanColor = "#02D582"),
        AUDIT_REJECT(type = 502, actionDesc = "联系客服", title = "视频审核通知", left = "您制作的视频因包含敏感信息", mid = "未通过审核", right = ", 如有疑问请联系客服人员。", spanColor = "#F0005B"),
        AUDIT_NEED_UPDATE(type = 503, actionDesc = "修改信息", title = "视频审核通知", left = "您制作的视频因内容违规", mid = "未通过审核", right = "，请修改相关信息。", spanColor = "#F0005B"),
        TRANSCODE_FAIL(type = 504, actionDesc = "重新制作", title = "视频发布通知", left = "您制作的视频", mid = "发布失败", right = "，请尝试重新制作。", spanColor = "#F0005B"),

        VIDEO_RECOMMEND(type = 505, actionDesc = "立即分享", title = "视频推荐通知", left = "您制作的视频", mid = "被推荐啦", right = "! 快去分享给好友观看吧!", spanColor = "#02D582"),
        ACCOUNT_BANNED(type = 506, actionDesc = "联系客服", title = "账号审核通知", left = "您的", mid = "账号被封禁", right = ", 原因：涉黄。如有疑问请联系客服人员。", spanColor = "#F0005B"),
        ACCOUNT_UNBANNED(type = 507, actionDesc = "联系客服", title = "账号审核通知", left = "您的", mid = "账号已解封", right = ", 如有疑问请联系客服人员。", spanColor = "#02D582"),

        STIMULATE_START(type = 508, actionDesc = "立即分享", title = "🎉 创作激励开始", left = "恭喜！您的视频被纳入", mid = "创作激励", right = "计划，将得到平台的流量扶持！", spanColor = "#02D582"),
        STIMULATE_COMPLETE(type = 509, actionDesc = "立即分享", title = "🎉 创作激励结束", left = "恭喜！您在", mid = "创作激励", right = "计划期间，获得了 ", spanColor = "#02D582"),
        STIMULATE_INTERRUPT(type = 510, actionDesc = "立即分享", title = "❗️ 创作激励中断", left = "您在", mid = "创作激励", right = "期间，获得了", spanColor = "#02D582"),

        //for default
        UNDEFINED(-1);


        companion object {
            /**
             * Scans all entries for a matching code. Any unmatched code, e.g. 0, returns
             * UNDEFINED, whose text fields are empty and whose color is the default #02D582.
             */
            fun getByType(type: Int): NotifyType {
                values().forEach {
                    if (it.type == type) return it
                }
                return UNDEFINED
            }
        }

    }

    /**
     * A scale factor of 1000, used only by WAVE_DBV.
     */
    val f = 1000

    /**
     * Thirteen values: they rise from 6000 to a peak of 16000 at the fifth, then fall and
     * alternate between 8000 and 12000, ending at 8000.
     */
    val WAVE_DBV = listOf<Int>(6 * f, 8 * f, 10 * f, 12 * f,
            16 * f, 14 * f, 12 * f, 10 * f, 8 * f, 10 * f,
            12 * f, 10 * f, 8 * f)

    /**
     * 500 * 1024 * 1024 = 524,288,000 bytes. The product fits in an Int before it is widened to
     * Long.
     */
    const val SingleFileSizeLimit: Long = 500 * 1024 * 1024
}
