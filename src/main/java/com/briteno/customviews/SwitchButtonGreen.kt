/*
 * Draws a pill-shaped switch itself and keeps its state in isChecked, whose setter is the one
 * place that repaints and notifies, so clicks and code changes reach the listener the same way.
 */
package com.briteno.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A small on/off switch: a green track when on, grey when off, with a white knob. A click toggles
 * it; every change of [isChecked] (click or code) is reported to the listener.
 */
class SwitchButtonGreen(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnCheckedChangeListener {
        fun onCheckedChanged(view: SwitchButtonGreen?, isChecked: Boolean)
    }

    private var listener: OnCheckedChangeListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val track = RectF()

    var isChecked: Boolean = false
        set(value) {
            // Setting the current value again returns early, so a repeated set neither redraws nor
            // calls the listener.
            if (field == value) return
            field = value
            invalidate()
            listener?.onCheckedChanged(this, value)
        }

    init {
        isClickable = true
        isFocusable = true
    }

    fun setOnCheckedChangeListener(l: OnCheckedChangeListener?) {
        listener = l
    }

    fun removeOnCheckedChangeListener() {
        listener = null
    }

    override fun performClick(): Boolean {
        // The state flips before super.performClick, so a plain click listener already sees the
        // new value.
        isChecked = !isChecked
        return super.performClick()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for 52 by 30 dp; at density 2 that is 104 by 60 px, which resolveSize caps under an
        // AT_MOST limit or replaces under an EXACTLY size.
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((52 * density).toInt(), widthMeasureSpec),
            resolveSize((30 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        // Padding as large as the view leaves no room, so nothing is drawn.
        if (w <= 0 || h <= 0) return
        val radius = h / 2
        track.set(paddingLeft.toFloat(), paddingTop.toFloat(), paddingLeft + w, paddingTop + h)
        paint.color = if (isChecked) GREEN else GREY
        canvas.drawRoundRect(track, radius, radius, paint)
        val inset = h * 0.1f
        // The knob centre sits one radius in from the end the state points to; with h 60 the knob
        // radius is 30 - 6 = 24, leaving a 6 px rim.
        val cx = if (isChecked) track.right - radius else track.left + radius
        paint.color = Color.WHITE
        canvas.drawCircle(cx, track.centerY(), radius - inset, paint)
    }

    companion object {
        private val GREEN = Color.parseColor("#43A047")
        private val GREY = Color.parseColor("#BDBDBD")
    }
}
