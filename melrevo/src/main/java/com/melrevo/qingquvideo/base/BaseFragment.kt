/*
 * Gives fragments a cached root view and a lazy-load hook: onCreateView inflates only once, and
 * lazyLoadData runs once, the first time the fragment becomes visible. Visibility arrives through
 * onViewCreated when the hint is already true, or through setUserVisibleHint once a root view
 * exists, and both paths lead into onFragmentVisibleChange.
 */
package com.melrevo.qingquvideo.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import butterknife.ButterKnife
import butterknife.Unbinder
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.melrevo.qingquvideo.http.RxManager

abstract class BaseFragment : Fragment() {
    var unbinder: Unbinder? = null
    var mRootView: View? = null
    /**
     * Only setUserVisibleHint sets this to true, and only after the root view exists, so
     * onViewCreated reports visibility only while no hint has been handled.
     */
    private var hasCreateView = false
    private var isFragmentVisible = false
    val mRxManager: RxManager by lazy { RxManager() }

    /**
     * This guards lazyLoadData, so once it is true, later visible events skip the load.
     */
    var mIsInitData: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hasCreateView = false
        isFragmentVisible = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view and pageInit are created once per instance, and a recreated view reuses
        // the cached root.
        if (mRootView == null) {
            mRootView = inflater?.inflate(getLayoutId(), container, false)
            unbinder = ButterKnife.bind(mRootView!!)
            pageInit()
        } else {
            // A cached root may still be attached to its old container, and a view that has a
            // parent can't be added to another one.
            if (mRootView!!.parent != null) {
                (mRootView!!.parent as ViewGroup?)?.removeView(mRootView)
            }
            unbinder = ButterKnife.bind(mRootView!!)
        }
        //配置根布局的onClick事件，防止点击穿透
        mRootView?.isClickable = true
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Debuger.printfError("onViewCreated , hasCreateView = $hasCreateView , userVisibleHint = $userVisibleHint , $this")
        if (!hasCreateView && userVisibleHint) {
            onFragmentVisibleChange(true)
            isFragmentVisible = true
        }
    }

    open fun onFragmentVisibleChange(isVisible: Boolean) {
        if (isVisible) {
            lazyLoad()
        }
    }

    @Synchronized
    private fun lazyLoad() {
        if (!mIsInitData) {
            mIsInitData = true
            lazyLoadData()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Debuger.printfError("setUserVisibleHint() -> isVisibleToUser: $isVisibleToUser ， mIsInitData = $mIsInitData" +
                " , fragment = $this，mRootView = $mRootView")
        // Before a root view exists, the hint is only stored; onViewCreated later reads
        // userVisibleHint to catch up.
        if (mRootView == null) {
            return
        }
        hasCreateView = true
        if (isVisibleToUser) {  //如果Fragment可见
            onFragmentVisibleChange(true)//不可见变可见
            isFragmentVisible = true
        } else {
            // A hide event is reported only after a visible one, so repeated hides fire it once.
            if (isFragmentVisible) {
                onFragmentVisibleChange(false)//可见变不可见
                isFragmentVisible = false
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        unbinder?.unbind()
    }

    override fun onDestroy() {
        super.onDestroy()
        mRxManager.clear()
    }

    /** The root view; support-fragment 28 has no requireView() yet. */
    fun requireView(): View = view!!

    /**
     * 获取布局ID
     */
    abstract fun getLayoutId(): Int

    /**
     * 初始化页面
     */
    open fun pageInit() {

    }

    /**
     * 加载数据
     */
    open fun lazyLoadData() {

    }
}
