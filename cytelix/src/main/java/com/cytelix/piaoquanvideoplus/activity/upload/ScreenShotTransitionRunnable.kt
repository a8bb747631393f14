/*
 * Animates the temporary screenshot ImageView from its place over the player into the first
 * visible cover cell of the grid, then removes it. ChooseCoverActivity posts this 300 ms after
 * adding the view with player-sized layout params. run starts a 500 ms ChangeBounds and
 * ChangeTransform transition on transition_container, then rewrites those same params to the
 * cell's size and position.
 */
package com.cytelix.piaoquanvideoplus.activity.upload

import android.widget.FrameLayout
import android.widget.ImageView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.transition.ChangeBounds
import androidx.transition.ChangeTransform
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.cytelix.piaoquanvideoplus.util.Utils
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import kotlinx.android.synthetic.main.activity_choose_cover.*

internal class ScreenShotTransitionRunnable(
        private val activity: ChooseCoverActivity, private val imageView: ImageView,
        private val lp: FrameLayout.LayoutParams,
        private val targetLocationInWindow: IntArray
) : Runnable {

    override fun run() {
        TransitionSet().apply {
            addTransition(ChangeBounds())
            addTransition(ChangeTransform())
            interpolator = FastOutSlowInInterpolator()
            duration = 500
            addListener(object : TransitionListenerAdapter() {
                override fun onTransitionEnd(transition: Transition) {
                    super.onTransitionEnd(transition)
                    activity.transition_container.removeView(imageView)
                }
            })
        }.also {
            // Must start before the layout params change, so that the old and new bounds are both
            // captured and the change is animated.
            TransitionManager.beginDelayedTransition(activity.transition_container, it)
        }
        val recycleView = activity.cover_recycler_view
        val pos = Utils.findFirstVisibleItemPosition(recycleView.layoutManager)
        val firstItemView = activity.cover_recycler_view.findViewHolderForAdapterPosition(pos)
        if (firstItemView != null) {
            lp.width = firstItemView.itemView.width
            lp.height = firstItemView.itemView.height
            // Targets the recycler view's window origin offset by 10 dp right and 15 dp up. If no
            // view holder exists for the first visible position, the params are not changed and
            // the overlay keeps its place over the player.
            lp.leftMargin = targetLocationInWindow[0] + CommonUtil.dip2px(activity, 10f)
            lp.topMargin = targetLocationInWindow[1] - CommonUtil.dip2px(activity, 15f)
            imageView.layoutParams = lp
        }
    }
}
