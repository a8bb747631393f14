/*
 * Runs a repeating tick on a Handler: start() posts message 4 after delayMs, and each handled
 * message re-posts itself after delayMs, so it repeats until pause() or stop() removes it. A
 * start() after pause() resumes after only the rest of the interrupted period, by shifting
 * mStartTime past the paused span. mStatus holds the last call: 0 started, 1 paused, 2 resumed, 3
 * stopped.
 */
package com.cytelix.piaoquanvideoplus.videocreate.record

import android.os.Handler
import android.os.Message

import com.cytelix.piaoquanvideoplus.util.LogUtils

class WaveUpdateTimerutils(val delayMs: Long) : Runnable {

    private var TAG = javaClass.simpleName
    private val mLock = Any()
    /**
     * Delay for the next tick; reset to delayMs on each tick and capped by the remaining period on
     * resume.
     */
    private var mNextDelayTime = delayMs
    private var mStartTime = 0L
    private var mPauseTime = 0L
    private var mStatus = 0

    private val mHandle = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg?.what) {
                4 -> {
                    LogUtils.d(TAG, "通知更新 $delayMs")
                    mNextDelayTime = delayMs
                    sendEmptyMessageDelayed(4, delayMs)
                }
            }
        }
    }

    override fun run() {
        while (true) {
            synchronized(mLock) {
                when (mStatus) {
                    0 -> {
                    }
                }
            }
        }
    }

    fun start() {
        val now = System.currentTimeMillis()
        if (mStatus == 1) {
            // Time left in the period the pause cut off, e.g. delayMs 1000 with 2500 ms run before
            // pausing gives 1000 - 500 = 500; a zero delayMs yields 0 instead of a modulo by zero.
            val pauseTime = if (delayMs > 0) delayMs - (mPauseTime - mStartTime) % delayMs else 0L
            // Moving the start forward by the paused span means a later pause measures running
            // time only.
            mStartTime += now - mPauseTime
            val pauseStartTime = mNextDelayTime
            mNextDelayTime = if (pauseStartTime == 0L) {
                delayMs
            } else {
                pauseStartTime
            }
            mNextDelayTime = if (pauseTime < mNextDelayTime) {
                pauseTime
            } else {
                mNextDelayTime
            }
            resume(mNextDelayTime)
            return
        }
        mStatus = 0
        mStartTime = now
        mHandle.sendEmptyMessageDelayed(4, delayMs)
        LogUtils.d(TAG, "start mStartTime=$mStartTime delayMs=$delayMs")
    }

    fun pause() {
        mStatus = 1
        mPauseTime = System.currentTimeMillis()
        mHandle.removeMessages(4)
        LogUtils.d(TAG, "pause mPauseTime=$mPauseTime delayMs=$delayMs")
    }

    private fun resume(resume: Long) {
        mStatus = 2
        mHandle.sendEmptyMessageDelayed(4, resume)
        LogUtils.d(TAG, "resume resume=$resume delayMs=$delayMs")
    }

    fun stop() {
        mStatus = 3
        mHandle.removeMessages(4)
        mStartTime = 0L
        mPauseTime = 0L
        LogUtils.d(TAG, "stop  delayMs=$delayMs")
    }


}
