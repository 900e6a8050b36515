/*
 * Replacement of the com.poovam pin field library (pinedittextfield), which no registry here
 * serves: the circle style of the PIN field.
 */
package com.poovam.pinedittextfield

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.annotation.ColorInt

/**
 * Draws one circle per digit: filled for each digit entered, an outline for the rest.
 */
class CirclePinField : PinField {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val fillerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = currentTextColor
    }

    private val fieldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
        color = currentTextColor
    }

    fun setFillerColor(@ColorInt color: Int) {
        fillerPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The digits themselves are never drawn.
        val cellWidth = (width - paddingLeft - paddingRight) / numberOfFields.toFloat()
        val radius = minOf(cellWidth, (height - paddingTop - paddingBottom).toFloat()) / 4
        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val entered = text?.length ?: 0
        for (i in 0 until numberOfFields) {
            val centerX = paddingLeft + cellWidth * i + cellWidth / 2
            canvas.drawCircle(centerX, centerY, radius, if (i < entered) fillerPaint else fieldPaint)
        }
    }
}
