package com.cytelix.piaoquanvideoplus.view.popwindow

import android.content.Context
import com.lxj.xpopup.core.BottomPopupView

/** The app's bottom popups (their layout at the bottom of the screen, full width). */
open class BaseBottomPopupView(context: Context) : BottomPopupView(context)
