/*
 * A bottom sheet lets the user choose a video's visibility from the three VideoVisibilityStatus
 * values. Each row reports its own value to chooseVisibleStatus and then dismisses. Cancel
 * dismisses without reporting anything. Only the row whose numeric code equals the passed status
 * gets the checked icon.
 */
package com.melrevo.qingquvideo.view.popwindow

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melrevo.base.view.BaseBottomView
import com.melrevo.qingquvideo.R

class VideoVisibilityChoosePopWindow(ctx: Context, status:VideoVisibilityStatus, chooseVisibleStatus: (VideoVisibilityStatus) -> Unit) : BaseBottomView(ctx) {

    override fun getLayoutId(): Int {
        return R.layout.layout_video_visibility_choose
    }

    init {
        // The choice is reported before the sheet is dismissed.
        contentView.findViewById<LinearLayout>(R.id.video_visibility_open_container).setOnClickListener{
            chooseVisibleStatus(VideoVisibilityStatus.OPEN)
            dismiss()
        }
        contentView.findViewById<LinearLayout>(R.id.video_visibility_visible_container).setOnClickListener{
            chooseVisibleStatus(VideoVisibilityStatus.VISIBLE)
            dismiss()
        }
        contentView.findViewById<LinearLayout>(R.id.video_visibility_private_container).setOnClickListener{
            chooseVisibleStatus(VideoVisibilityStatus.PRIVATE)
            dismiss()
        }

        // Compares the int codes; since status is a non-null enum value, exactly one branch
        // matches and one icon is checked.
        val currentStatus=status.status
        when(currentStatus){
            VideoVisibilityStatus.OPEN.status->{
                contentView.findViewById<ImageView>(R.id.video_visibility_open_check_icon).setImageResource(R.mipmap.icon_set_up_x)
            }
            VideoVisibilityStatus.VISIBLE.status->{
                contentView.findViewById<ImageView>(R.id.video_visibility_visible_check_icon).setImageResource(R.mipmap.icon_set_up_x)
            }
            VideoVisibilityStatus.PRIVATE.status->{
                contentView.findViewById<ImageView>(R.id.video_visibility_private_check_icon).setImageResource(R.mipmap.icon_set_up_x)
            }
        }
        contentView.findViewById<TextView>(R.id.video_visibility_cancel).setOnClickListener {
            dismiss()
        }
    }
}
