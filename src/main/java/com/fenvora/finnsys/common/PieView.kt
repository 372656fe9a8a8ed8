/*
 * Custom View that draws a centred square pie from PieHelper slices, starting at twelve o'clock
 * and going clockwise. setDate and showPercentLabel only store state and invalidate. onDraw fits
 * the bounds to the padded size and, when labels are on, writes each slice's rounded percent
 * inside it.
 */
package com.fenvora.finnsys.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Draws a pie from PieHelper slices, each swept in proportion to its percent.
 */
class PieView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val slicePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        // 12sp, scaled so the labels follow the user's font size.
        textSize = 12 * resources.displayMetrics.scaledDensity
    }
    private val bounds = RectF()
    private var slices: List<PieHelper> = ArrayList()
    private var showPercentLabel = true

    fun setDate(pieHelperList: ArrayList<PieHelper>?) {
        // Null gives an empty pie.
        slices = pieHelperList ?: ArrayList()
        invalidate()
    }

    fun showPercentLabel(show: Boolean) {
        showPercentLabel = show
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = (width - paddingLeft - paddingRight).toFloat()
        val height = (height - paddingTop - paddingBottom).toFloat()
        // The pie fits the smaller padded side and is centred along the larger one.
        val size = Math.min(width, height)
        val left = paddingLeft + (width - size) / 2
        val top = paddingTop + (height - size) / 2
        bounds.set(left, top, left + size, top + size)
        // -90 degrees is twelve o'clock; canvas angles grow clockwise.
        var startAngle = -90f
        for (slice in slices) {
            // A total of 0 gives NaN shares, which draw nothing
            if (slice.percent.isNaN()) continue
            // For example, 25 percent gives a 90-degree sweep. Slices need not add up to 100, so
            // the pie can be left partly empty or have overlapping slices.
            val sweep = 360 * slice.percent / 100
            slicePaint.color = slice.color
            canvas.drawArc(bounds, startAngle, sweep, true, slicePaint)
            if (showPercentLabel && sweep > 0) {
                val middle = Math.toRadians((startAngle + sweep / 2).toDouble())
                val radius = size / 3
                canvas.drawText("${Math.round(slice.percent)}%",
                    bounds.centerX() + (radius * Math.cos(middle)).toFloat(),
                    bounds.centerY() + (radius * Math.sin(middle)).toFloat(), labelPaint)
            }
            startAngle += sweep
        }
    }
}
