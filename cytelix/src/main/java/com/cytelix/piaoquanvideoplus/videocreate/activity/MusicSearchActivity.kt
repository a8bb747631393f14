package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.videocreate.fragment.VideoChooseMusicListFragment
import java.lang.ref.WeakReference

/**
 * Searches the background music by name or singer, over the music chooser that opened it: the
 * chooser's player plays the results and the chosen piece goes back to the editor through it.
 */
class MusicSearchActivity : BaseActivity() {

    private lateinit var fragment: VideoChooseMusicListFragment

    override fun getLayoutId(): Int = R.layout.activity_music_search

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragment = supportFragmentManager.findFragmentById(R.id.music_search_fragment_container) as? VideoChooseMusicListFragment
            ?: VideoChooseMusicListFragment.newInstance(null).also {
                supportFragmentManager.beginTransaction().add(R.id.music_search_fragment_container, it).commitNow()
            }
        val input = findViewById<EditText>(R.id.music_search_input)
        input.setOnEditorActionListener { v: TextView, actionId, _ ->
            val keyword = v.text.toString().trim()
            if (actionId == EditorInfo.IME_ACTION_SEARCH && keyword.isNotEmpty()) {
                fragment.search(keyword)
                true
            } else {
                false
            }
        }
        findViewById<TextView>(R.id.music_search_cancel).setOnClickListener { onBackPressed() }
    }

    fun getFragment(): VideoChooseMusicListFragment = fragment

    override fun onDestroy() {
        super.onDestroy()
        chooser?.get()?.stopPlayer()
    }

    companion object {
        /** The chooser under this screen (its player and its answer to the editor). */
        var chooser: WeakReference<VideoChooseMusicActivity>? = null

        fun launchActivity(activity: Activity) {
            chooser = (activity as? VideoChooseMusicActivity)?.let { WeakReference(it) }
            activity.startActivity(Intent(activity, MusicSearchActivity::class.java))
        }
    }
}
