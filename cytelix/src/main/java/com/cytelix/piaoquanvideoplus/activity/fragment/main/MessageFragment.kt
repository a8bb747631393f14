package com.cytelix.piaoquanvideoplus.activity.fragment.main

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.message.MessageTabHeaderActivity
import com.cytelix.piaoquanvideoplus.api.MessageService
import com.cytelix.piaoquanvideoplus.base.BaseFragment
import com.cytelix.piaoquanvideoplus.bean.message.UnReadInfo
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.service.RequestUnReadInfo
import com.cytelix.piaoquanvideoplus.util.doAfterLogin
import com.cytelix.piaoquanvideoplus.util.isLogin
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.UUID

/**
 * The message tab: one entry per kind of message (fans, likes, shares, notices) with its unread
 * count; a tap (after login) opens that kind's messages. The counts are loaded when the tab shows
 * and again when messages were marked read (RequestUnReadInfo).
 */
class MessageFragment : BaseFragment() {
    private val unReadTexts = LinkedHashMap<Int, TextView>()

    override fun getLayoutId() = R.layout.fragment_message

    override fun pageInit() {
        val container = mRootView!!.findViewById<LinearLayout>(R.id.message_header_container)
        Constants.RES_NAME.forEachIndexed { position, name ->
            val type = Constants.InMessageTabType.getByName(name)
            val item = layoutInflater.inflate(R.layout.layout_message_header_item, container, false)
            item.findViewById<ImageView>(R.id.message_header_icon).setImageResource(Constants.RES_TAB[position])
            item.findViewById<TextView>(R.id.message_header_name_text).text = name
            unReadTexts[type.tabtype] = item.findViewById(R.id.message_header_unread_text)
            item.setOnClickListener {
                doAfterLogin(requireContext()) {
                    MessageTabHeaderActivity.launchActivity(context, type, UUID.randomUUID().toString(), position)
                }
            }
            container.addView(item)
        }
        EventBus.getDefault().register(this)
    }

    override fun onFragmentVisibleChange(isVisible: Boolean) {
        super.onFragmentVisibleChange(isVisible)
        if (isVisible) loadUnReadInfo()
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden) loadUnReadInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRequestUnReadInfo(event: RequestUnReadInfo) {
        loadUnReadInfo()
    }

    private fun loadUnReadInfo() {
        if (!isLogin()) {
            showUnRead(UnReadInfo())
            return
        }
        mRxManager.add(MessageService.getInstance().getUnReadInfo().subscribe(object : BaseResponseSubscriber<UnReadInfo>() {
            override fun responseOnNext(t: UnReadInfo) {
                showUnRead(t)
            }
        }))
    }

    private fun showUnRead(info: UnReadInfo) {
        unReadTexts.forEach { (type, text) ->
            val count = info.unReadCounts?.get(type) ?: 0
            text.text = if (count > 99) "99+" else count.toString()
            text.visibility = if (count > 0) View.VISIBLE else View.GONE
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
