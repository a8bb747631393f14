package com.cytelix.piaoquanvideoplus.activity.user

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.RecommendUser
import com.cytelix.piaoquanvideoplus.bean.UserMainHeaderBean
import com.cytelix.piaoquanvideoplus.common.follow
import com.cytelix.piaoquanvideoplus.common.subscribeUser
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import kotlinx.android.synthetic.main.activity_user_main_page.*

/** The page source of what a user's page reports. */
const val USER_MAIN_PAGE_SOURCE = "speedApp-userHomePage"

/** The header's follow button: follows the page's user, or unfollows when followed. */
open class FollowClickListener(val headerBean: UserMainHeaderBean, val activity: UserMainPageActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        follow(activity, headerBean.uid, headerBean.isFollowed, USER_MAIN_PAGE_SOURCE, videoId = activity.fromVideoId)
    }
}

/** The header's subscribe button: subscribes, or unsubscribes when subscribed. */
open class SubscribeClickListener(val headerBean: UserMainHeaderBean, val activity: UserMainPageActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        subscribeUser(activity, headerBean.uid, headerBean.subscribeStatus, USER_MAIN_PAGE_SOURCE, activity.fromVideoId)
    }
}

/** The title bar's follow button (shown while the header is folded away). */
class TitleFollowClickListener(headerBean: UserMainHeaderBean, activity: UserMainPageActivity) : FollowClickListener(headerBean, activity)

/** The title bar's subscribe button (shown while the header is folded away). */
class TitleSubscribeClickListener(headerBean: UserMainHeaderBean, activity: UserMainPageActivity) : SubscribeClickListener(headerBean, activity)

/** Follows the pager of collections; each collection loads itself once it is shown. */
class UserMainPageChangeListener : ViewPager.SimpleOnPageChangeListener()

/** Shows the users recommended after a follow under the header; a tap opens that user's page. */
class RecommendUsersSubscriber(val headerBean: UserMainHeaderBean, val activity: UserMainPageActivity) : BaseResponseSubscriber<List<RecommendUser>>() {
    override fun responseOnNext(t: List<RecommendUser>?) {
        val users = t.orEmpty()
        val list = activity.user_main_recommend_user_list
        list.removeAllViews()
        users.forEach { user ->
            list.addView(TextView(activity).apply {
                text = user.nickName
                setTextColor(ContextCompat.getColor(activity, R.color.white))
                setPadding(0, 0, 24, 0)
                setOnClickListener { UserMainPageActivity.launchActivity(activity, user.uid) }
            })
        }
        // Still the page's user, and still followed: the answer may come after an unfollow.
        if (headerBean.isFollowed && users.isNotEmpty()) activity.user_main_recommend_user_container.visibility = View.VISIBLE
    }
}
