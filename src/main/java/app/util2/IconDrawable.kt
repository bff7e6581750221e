/*
 * Draws one text glyph as an icon with a TextPaint set up once: the given typeface, centered,
 * anti-aliased, opaque white. Each draw sizes the glyph to the bounds' height, and setState halves
 * its alpha when enabled is absent.
 */
package app.util2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint

class IconDrawable(
    private val context: Context,
    private val icon: String,
    typeface: Typeface?
) : Drawable() {

    companion object {

        private var defaultSize = 24

        /**
         * Utility method for parsing states for the enabled state
         * @param stateSet states to be parsed
         * @return true if the view is enabled
         */
        fun containsEnabledState(stateSet: IntArray): Boolean {

            // Returns true at the first entry equal to android.R.attr.state_enabled; an empty
            // array gives false.
            for (state in stateSet) {

                if (state == android.R.attr.state_enabled) {

                    return true
                }
            }

            return false
        }
    }

    private val paint = TextPaint()

    /**
     * -1 is the Drawable value for no intrinsic size, so the icon takes whatever bounds it is
     * given.
     */
    private var size = -1

    /********************************************
     * Constructor
     ********************************************/

    init {

        paint.setTypeface(typeface)
        paint.setStyle(Paint.Style.FILL_AND_STROKE)
        paint.setTextAlign(Paint.Align.CENTER)
        paint.setUnderlineText(false)
        paint.setColor(Color.WHITE)
        paint.setAntiAlias(true)
        paint.setAlpha(255)
    }

    // Fluent setter methods
    fun withColor(colorRes: Int): IconDrawable {

        paint.setColor(context.getResources().getColor(colorRes))

        invalidateSelf()

        return this
    }

    override fun clearColorFilter() {

        paint.setColorFilter(null)
    }

    override fun draw(canvas: Canvas) {

        paint.setTextSize(bounds.height().toFloat())

        val textBounds = Rect()

        // Only the first character of icon is measured, so icon needs at least one character.
        paint.getTextBounds(icon, 0, 1, textBounds)

        // Centers the glyph's measured box and converts to a baseline: with height 48, top -30 and
        // bottom 6, the box is 36 tall and y = 6 + 36 - 6 = 36.
        val y =
            (bounds.height() - textBounds.height()) / 2f +
            textBounds.height() - textBounds.bottom

        canvas.drawText(
            icon,
            bounds.width() / 2f,
            y,
            paint
        )
    }

    override fun getIntrinsicHeight(): Int {

        return size
    }

    override fun getIntrinsicWidth(): Int {

        return size
    }

    override fun getOpacity(): Int {

        return PixelFormat.OPAQUE
    }

    override fun isStateful(): Boolean {

        return true
    }

    override fun setAlpha(alpha: Int) {

        paint.setAlpha(alpha)
    }

    override fun setColorFilter(cf: ColorFilter?) {

        paint.setColorFilter(cf)
    }

    override fun setState(stateSet: IntArray): Boolean {

        val prev = paint.alpha

        // The Drawable's own alpha is read rather than the paint's, so repeated calls don't keep
        // halving it.
        val next = if (containsEnabledState(stateSet)) alpha else alpha / 2 // 50%

        paint.alpha = next

        return prev != next
    }

}
