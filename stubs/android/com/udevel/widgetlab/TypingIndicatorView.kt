// Stand-in for widgetlab's TypingIndicatorView: three dots, dark while "typing", pale once stopDotAnimation() ran.
package com.udevel.widgetlab

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class TypingIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var isAnimating = true

    fun stopDotAnimation() {
        isAnimating = false
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dot = (12 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(dot * 4, widthMeasureSpec), resolveSize(dot, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        // The dots never move in this stub, unlike widgetlab's view, which animates them; only the
        // grey shade tells typing from stopped.
        paint.color = if (isAnimating) Color.DKGRAY else Color.LTGRAY
        val radius = minOf(height / 2f, width / 8f)
        for (i in 0..2) canvas.drawCircle(width * (i + 1) / 4f, height / 2f, radius, paint)
    }
}
