/*
 * Draws and edits a trim range on a 0..100 scale. setCutRange and setProgress clamp and store the
 * two pin indices and the play index. xOf and indexOf convert between those indices and pixels
 * inside a pinWidth margin on each side. onTouchEvent changes the indices from touches, and the
 * dragging field carries the pin a gesture grabbed from ACTION_DOWN to the ACTION_UP or
 * ACTION_CANCEL that ends it, where the listener hears the result.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view.rangeslider

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * The trim slider over a video's frame strip: a left and a right pin (0..100 of the video) and the play position.
 * Dragging a pin reports onKeyDown(1 left / 2 right) and, when let go, onKeyUp with both pins; a tap between them
 * moves the play position (onProgressUp).
 */
class RangeSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    interface OnRangeChangeListener {
        fun onKeyDown(type: Int)
        fun onProgressUp(pinIndex: Int)
        fun onKeyUp(type: Int, leftPinIndex: Int, rightPinIndex: Int)
    }

    private val pinWidth = 12 * resources.displayMetrics.density
    private val pinPaint = Paint().apply { color = Color.WHITE }
    private val maskPaint = Paint().apply { color = Color.parseColor("#99000000") }
    private val progressPaint = Paint().apply { color = Color.parseColor("#FF4383") }
    private var listener: OnRangeChangeListener? = null
    private var leftIndex = 0
    private var rightIndex = 100
    private var progress = 0
    /**
     * 0 means no pin is grabbed, 1 the left pin and 2 the right pin; the same value is passed to
     * onKeyDown and onKeyUp as type.
     */
    private var dragging = 0

    fun setRangeChangeListener(listener: OnRangeChangeListener?) {
        this.listener = listener
    }

    fun setCutRange(left: Int, right: Int) {
        leftIndex = left.coerceIn(0, 100)
        // Right is clamped to at least the new left, so right never falls below left; for example,
        // setCutRange(70, 40) gives the range 70..70.
        rightIndex = right.coerceIn(leftIndex, 100)
        invalidate()
    }

    fun setProgress(progress: Int) {
        this.progress = progress.coerceIn(0, 100)
        invalidate()
    }

    /**
     * Pixel x of an index: with width 224 px and pinWidth 12 px, index 50 maps to 12 + 200 * 50 /
     * 100 = 112.
     */
    private fun xOf(index: Int) = pinWidth + (width - 2 * pinWidth) * index / 100f

    /**
     * Inverse of xOf. The divisor is kept at 1 or more, so a view no wider than its two margins
     * never divides by zero or by a negative span, and the result is clamped to 0..100.
     */
    private fun indexOf(x: Float) = (((x - pinWidth) / (width - 2 * pinWidth).coerceAtLeast(1f)) * 100).toInt().coerceIn(0, 100)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dragging = when {
                    // A touch within two pin widths of a pin grabs it. The left pin is checked
                    // first, so when the pins are close together the left one wins.
                    abs(event.x - xOf(leftIndex)) <= pinWidth * 2 -> 1
                    abs(event.x - xOf(rightIndex)) <= pinWidth * 2 -> 2
                    else -> 0
                }
                if (dragging != 0) listener?.onKeyDown(dragging)
            }
            MotionEvent.ACTION_MOVE -> if (dragging != 0) {
                // A dragged pin can't cross the other one: the left pin stops at rightIndex and
                // the right pin stops at leftIndex.
                if (dragging == 1) leftIndex = indexOf(event.x).coerceAtMost(rightIndex)
                else rightIndex = indexOf(event.x).coerceAtLeast(leftIndex)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging != 0) {
                    if (dragging == 1) leftIndex = indexOf(event.x).coerceAtMost(rightIndex)
                    else rightIndex = indexOf(event.x).coerceAtLeast(leftIndex)
                    listener?.onKeyUp(dragging, leftIndex, rightIndex)
                } else if (event.action == MotionEvent.ACTION_UP) {
                    setProgress(indexOf(event.x).coerceIn(leftIndex, rightIndex))
                    listener?.onProgressUp(progress)
                }
                dragging = 0
                invalidate()
            }
        }
        // Every event is consumed, so the view keeps getting MOVE and UP after DOWN.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val h = height.toFloat()
        // The masks cover what lies outside the pins. Each pin is drawn just outside its index:
        // the left pin ends at its index's x and the right pin starts at its index's x.
        canvas.drawRect(0f, 0f, xOf(leftIndex) - pinWidth, h, maskPaint)
        canvas.drawRect(xOf(rightIndex) + pinWidth, 0f, width.toFloat(), h, maskPaint)
        canvas.drawRect(xOf(leftIndex) - pinWidth, 0f, xOf(leftIndex), h, pinPaint)
        canvas.drawRect(xOf(rightIndex), 0f, xOf(rightIndex) + pinWidth, h, pinPaint)
        val p = xOf(progress)
        canvas.drawRect(p - 1, 0f, p + 1, h, progressPaint)
    }
}
