/*
 * Click listener whose onClick body is empty, so clicks do nothing.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.view.View

internal object GoVideoMuxerClickListener : View.OnClickListener {
    override fun onClick(v: View?) {


    }

}
