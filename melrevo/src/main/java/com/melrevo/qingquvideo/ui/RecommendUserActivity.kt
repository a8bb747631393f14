/*
 * Loads the recommended-user tags from the server and shows them in two linked views: a horizontal
 * tag strip and a ViewPager with one page per tag, both built from the same list, so index i in
 * one is index i in the other. The pager is only created once the tags arrive, inside the success
 * callback. After that, the two views are kept in step through the tag adapter's currentPosition.
 * Swiping a page moves and re-highlights the tag strip. Tapping a tag does the same and also moves
 * the pager.
 */
package com.melrevo.qingquvideo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Toast

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.base.BaseActivity
import com.melrevo.qingquvideo.bean.RecommendUserTagBean
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.main.home.adapter.RecommendUserListPagerAdapter
import com.melrevo.qingquvideo.ui.main.mine.RecommendUserTagAdapter
import com.melrevo.qingquvideo.view.NavigationTitleBar

class RecommendUserActivity : BaseActivity() {

    private lateinit var viewPagerAdapter: RecommendUserListPagerAdapter
    private lateinit var userTagAdapter: RecommendUserTagAdapter

    override fun getLayoutId(): Int = R.layout.activity_recommend_user

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<NavigationTitleBar>(R.id.recommend_user_navigation_bar).setBackClickListener {
            finish()
        }

        // The strip starts with an empty list so it can be bound before the request returns;
        // setNewData later swaps in the real tags.
        var list = arrayListOf<RecommendUserTagBean>()
        userTagAdapter = RecommendUserTagAdapter(R.layout.layout_item_recommend_user_tag, list)

        findViewById<RecyclerView>(R.id.recommend_user_tag_list).layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        userTagAdapter.bindToRecyclerView(findViewById<RecyclerView>(R.id.recommend_user_tag_list))

        // On failure only a toast is shown, so setViewPager never runs and the pager stays without
        // an adapter.
        mRxManager.add(
                RequestService.getInstance()
                        .getRecommendUserTags()
                        .subscribe(object : BaseResponseSubscriber<List<RecommendUserTagBean>>() {
                            override fun responseOnNext(t: List<RecommendUserTagBean>) {
                                userTagAdapter.setNewData(t)
                                setViewPager(t)
                            }

                            override fun responseOnError(message: String?) {
                                super.responseOnError(message)
                                Toast.makeText(this@RecommendUserActivity, "$message", Toast.LENGTH_SHORT).show()
                            }
                        })
        )
    }

    private fun setViewPager(t: List<RecommendUserTagBean>) {
        // The pager adapter takes the same tag list as the strip, which is what lets a single
        // position index drive both views.
        viewPagerAdapter = RecommendUserListPagerAdapter(this.supportFragmentManager, findViewById(R.id.recommend_user_view_pager), t)
        findViewById<ViewPager>(R.id.recommend_user_view_pager).let {
            it.adapter = viewPagerAdapter
            // ViewPager keeps this many pages alive on each side of the current one, so nearby tag
            // pages are not rebuilt when swiping back and forth.
            it.offscreenPageLimit = 3
            it.addOnPageChangeListener(
                    object : ViewPager.OnPageChangeListener {
                        override fun onPageScrollStateChanged(state: Int) {}

                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                        // The position is stored first, then notifyDataSetChanged rebinds every
                        // tag item, so the strip can redraw which tag is highlighted.
                        override fun onPageSelected(position: Int) {
                            userTagAdapter.currentPosition = position
                            findViewById<RecyclerView>(R.id.recommend_user_tag_list).smoothScrollToPosition(position)
                            userTagAdapter.notifyDataSetChanged()
                        }
                    }
            )

            // Registered only after the tags exist, because the click position is used directly as
            // a pager index.
            userTagAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
                override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                    userTagAdapter.currentPosition = position
                    findViewById<RecyclerView>(R.id.recommend_user_tag_list).smoothScrollToPosition(position)
                    userTagAdapter.notifyDataSetChanged()
                    // When the page actually changes, ViewPager also fires onPageSelected, which
                    // repeats the strip update with the same position.
                    findViewById<ViewPager>(R.id.recommend_user_view_pager).setCurrentItem(position, true)
                }
            })
        }
    }


    companion object {
        /**
         * Takes no extras; all content is fetched in onCreate.
         */
        fun launchActivity(context: Context) {
            Intent(context, RecommendUserActivity::class.java).run {
                context.startActivity(this)
            }
        }
    }


}
