package com.cytelix.piaoquanvideoplus.activity.manage

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Starts an activity for its result and hands the result to a listener instead of the caller's
 * onActivityResult: a fragment without view, added to the caller, starts it and receives the result.
 */
class StartActivityForResultManager(private val activity: FragmentActivity) {

    fun startActivityForResult(intent: Intent, listener: OnResultListener<Intent?>) {
        val manager = activity.supportFragmentManager
        val fragment = manager.findFragmentByTag(TAG) as? ResultFragment ?: ResultFragment().also {
            manager.beginTransaction().add(it, TAG).commitNow()
        }
        val requestCode = fragment.nextRequestCode()
        fragment.listeners[requestCode] = listener
        fragment.startActivityForResult(intent, requestCode)
    }

    class ResultFragment : Fragment() {
        internal val listeners = HashMap<Int, OnResultListener<Intent?>>()
        private var lastRequestCode = 0

        internal fun nextRequestCode() = (++lastRequestCode) and 0xffff

        @Deprecated("the fragment's own result")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            listeners.remove(requestCode)?.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        private const val TAG = "StartActivityForResultManager"
    }
}
