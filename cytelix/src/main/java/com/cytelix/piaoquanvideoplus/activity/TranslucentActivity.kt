package com.cytelix.piaoquanvideoplus.activity

import android.os.Bundle
import com.cytelix.piaoquanvideoplus.base.BaseActivity

/** A see-through page (no layout of its own) that only hosts the window its subclass shows over the page below. */
abstract class TranslucentActivity : BaseActivity() {

    override fun getLayoutId(): Int = 0

    abstract fun showWindow(translucentActivity: TranslucentActivity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showWindow(this)
    }
}
