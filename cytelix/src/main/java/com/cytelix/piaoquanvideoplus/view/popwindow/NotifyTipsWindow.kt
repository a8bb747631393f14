package com.cytelix.piaoquanvideoplus.view.popwindow

/** A notice's tip: the centred tip (title, content, one button). */
typealias NotifyTipsWindow = CenterTipsWindow
