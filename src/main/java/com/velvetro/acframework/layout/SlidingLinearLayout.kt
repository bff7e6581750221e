/*
 * Exposes the layout's position as fractions of the display size, so it can be moved in
 * screen-relative units by setting xFraction or yFraction, for example from 0 to 1 to slide it
 * across one screen width. Each getter and setter reads the current display size from the host's
 * window manager. That requires the context to be a FragmentActivity, since the cast throws
 * otherwise.
 */
package com.velvetro.acframework.layout

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity

class SlidingLinearLayout : LinearLayout {
    // --------------------------------------------------------------------------------
    // the constructor
    // --------------------------------------------------------------------------------
    constructor( context : Context, attrs: AttributeSet ) : super(context, attrs)

    var xFraction: Float
        get() : Float {
            val size = Point()
            (context as FragmentActivity).windowManager.defaultDisplay.getSize( size )
            if (size.x == 0) {
                return 0f
            }
            // Float divided by Int gives a float fraction: on a 1080-pixel-wide display with x at
            // 540 this returns 0.5. A zero width returns 0 instead of dividing by zero.
            return x / size.x
        }
        set(xFraction) {
            val size = Point()
            (context as FragmentActivity).windowManager.defaultDisplay.getSize( size )
            val screenWidth =
                if (size.x > 0) size.x
                else 0
            // Inverse of the getter: 0.5 on a 1080-pixel display places x at 540. Setting x
            // changes translationX, so the layout's left edge from layout passes is unchanged;
            // with no usable width the view goes to 0.
            x =
                if (screenWidth > 0) (xFraction * screenWidth)
                else 0f
        }

    /**
     * Sliding from top to bottom
     */
    var yFraction: Float
        get() : Float {
            val size = Point()
            (context as FragmentActivity).windowManager.defaultDisplay.getSize( size )
            if (size.y == 0) {
                return 0f
            }
            return y / size.y
        }
        set(yFraction) {
            val size = Point()
            (context as FragmentActivity).windowManager.defaultDisplay.getSize( size )
            val screenHeight =
                if (size.y > 0) size.y
                else 0
            // Example: yFraction 1.0 on a 1920-pixel-tall display sets y to 1920, just below the
            // visible area.
            y =
                if (screenHeight > 0) (yFraction  * screenHeight)
                else 0f
        }

    companion object {
        private val className = SlidingLinearLayout::class.java.name
    }
}
