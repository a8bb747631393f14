/*
 * A Toolbar that hosts one inflated view in its right-hand container, reports a toggled state to a
 * callback on each tap of that view, and switches the subscribe-filter label and icon between two
 * states. The lookups depend on the toolbar's layout containing the referenced ids.
 */
package com.cytelix.piaoquanvideoplus.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.widget.Toolbar

import com.cytelix.piaoquanvideoplus.R

class BaseToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    Toolbar(context, attrs, defStyleAttr) {
    private var mView: View? = null

    /**
     * Starts false, so the first tap reports true. addRightView does not reset it, so a newly
     * added view continues from the previous state.
     */
    private var isClick = false

    fun addRightView(@LayoutRes layoutId: Int, click: (view: View, type: Boolean) -> Unit) {
        mView = LayoutInflater.from(context).inflate(layoutId, null)
        // Clearing first means the container only ever holds the latest view.
        findViewById<RelativeLayout>(R.id.toolbar_right_content).removeAllViews()
        findViewById<RelativeLayout>(R.id.toolbar_right_content).addView(mView)
        mView?.setOnClickListener {
            isClick = !isClick
            click.invoke(it, isClick)
        }
    }

    /**
     * Simulates a tap, so it flips isClick and runs the callback. It does nothing if addRightView
     * was never called.
     */
    fun unClick() {
        mView?.callOnClick()
    }

    /**
     * true shows the first label with the filter icon, and false shows the second label with the
     * all icon.
     */
    fun setSubscribeFilterStatus(seeAllFans : Boolean = true){
        if (seeAllFans){
            findViewById<TextView>(R.id.subscribe_filter_text).text = "只看订阅粉丝"
            findViewById<ImageView>(R.id.subscribe_filter_icon).setImageResource(R.mipmap.icon_subscribe_filter)
        }else{
            findViewById<TextView>(R.id.subscribe_filter_text).text = "查看全部粉丝"
            findViewById<ImageView>(R.id.subscribe_filter_icon).setImageResource(R.mipmap.icon_subscribe_all)
        }
    }

}
