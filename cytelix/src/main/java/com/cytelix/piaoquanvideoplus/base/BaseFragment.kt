/*
 * Base fragment that keeps one inflated root view for its whole life and runs lazyLoadData at most
 * once, the first time the fragment becomes visible. Visibility arrives through setUserVisibleHint
 * or, if the hint came before the view existed, through onViewCreated, and both paths call
 * onFragmentVisibleChange.
 */
package com.cytelix.piaoquanvideoplus.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.cytelix.piaoquanvideoplus.http.RxManager
import com.shuyu.gsyvideoplayer.utils.Debuger

abstract class BaseFragment : Fragment() {
    private var viewCreated: Boolean = false
    var TAG = javaClass.simpleName
    private var hasCreateView = false
    val mRxManager: RxManager by lazy { RxManager() }
    var mRootView: View? = null

    var mIsInitData = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hasCreateView = false
        isFragmentVisible = false
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only the first onCreateView inflates and runs pageInit; later calls return the same
        // view.
        if (mRootView == null) {
            mRootView = inflater.inflate(getLayoutId(), container, false)
            pageInit()
        } else {
            // Detach the reused root view from its previous parent
            if (mRootView!!.parent != null) {
                // A view that still has a parent cannot be added to a new container.
                val parent = mRootView!!.parent as ViewGroup?
                parent?.removeView(mRootView)
            }
        }

        // A clickable root consumes touches on its empty areas.
        mRootView?.isClickable = true
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Debuger.printfError("onViewCreated , hasCreateView = $hasCreateView , userVisibleHint = $userVisibleHint , $this")
        // For example, setUserVisibleHint(true) arrives while mRootView is null and returns early,
        // leaving hasCreateView false, so this check reports visibility once the view exists.
        if (!hasCreateView && userVisibleHint) {
            onFragmentVisibleChange(true)
            isFragmentVisible = true
        }
        viewCreated = true
    }

    abstract fun getLayoutId(): Int

    open fun pageInit() {

    }

    private var isFragmentVisible: Boolean = false


    open fun onFragmentVisibleChange(isVisible: Boolean) {
        if (isVisible) {
            lazyLoad()
        }
    }

    @Synchronized
    private fun lazyLoad() {
        if (!hasLazyLoadData()) {
            // The flag is set before lazyLoadData runs, so later visible calls skip the load even
            // if the first one threw.
            mIsInitData = true
            lazyLoadData()
        }
    }

    fun hasLazyLoadData(): Boolean {
        return mIsInitData
    }

    open fun lazyLoadData() {
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Debuger.printfError("setUserVisibleHint() -> isVisibleToUser: $isVisibleToUser ， mIsInitData = $mIsInitData , fragment = $this，mRootView = $mRootView")
        if (mRootView == null) {
            return
        }
        hasCreateView = true
        if (isVisibleToUser) {
            onFragmentVisibleChange(true)
            isFragmentVisible = true
        } else {
            // A hide is reported only after a show, so onFragmentVisibleChange(false) is never
            // sent twice in a row.
            if (isFragmentVisible) {
                onFragmentVisibleChange(false)
                isFragmentVisible = false
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    open fun pageHasVideo():Boolean=false

    override fun onDestroyView() {
        super.onDestroyView()
        Debuger.printfError("basefragment","onDestroyView")
        viewCreated = false
    }

    /**
     * True between onViewCreated and onDestroyView, while mRootView outlives the destroyed view.
     */
    fun hasViewCreated(): Boolean {
        return viewCreated
    }

    override fun onDestroy() {
        super.onDestroy()
        mRxManager.clear()
    }


}
