package ru.fenviro.wifiscan.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import ru.fenviro.wifiscan.R

/**
 * A half-circle gauge over the dBm range of the graphs, -100 on the left up to -30 on the right,
 * with a needle at value and the value written under it. Setting value redraws it.
 */
class MeterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val MIN_LEVEL = -100f
    private val MAX_LEVEL = -30f

    var value: Float = MIN_LEVEL
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textColor = TypedValue().let {
        context.theme.resolveAttribute(R.attr.graph_values_color, it, true)
        it.data
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = min(width / 2f, height * 0.75f) * 0.9f
        val centerX = width / 2f
        val centerY = height * 0.8f
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = radius / 12
        paint.color = Color.GRAY
        canvas.drawArc(RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius), 180f, 180f, false, paint)

        // The animation overshoots, so the needle is kept on the scale.
        val share = ((value - MIN_LEVEL) / (MAX_LEVEL - MIN_LEVEL)).coerceIn(0f, 1f)
        val angle = PI * (1 - share)
        paint.color = Color.RED
        canvas.drawLine(centerX, centerY, centerX + radius * cos(angle).toFloat(), centerY - radius * sin(angle).toFloat(), paint)

        paint.style = Paint.Style.FILL
        paint.color = textColor
        paint.textSize = radius / 4
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("${value.toInt()} dBm", centerX, centerY + paint.textSize, paint)
    }
}
