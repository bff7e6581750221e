/*
 * Lets this ScrollView be positioned by fractions of the display's width or height, so it can be
 * slid on or off screen by changing xFraction or yFraction. These accessors move the whole view
 * through its x and y, not its scroll offset. Display size is read on each call through the
 * context, which must be a FragmentActivity or the cast fails.
 */
package com.velvetro.acframework.layout

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.widget.ScrollView
import androidx.fragment.app.FragmentActivity

class SlidingScrollView : ScrollView {
    // --------------------------------------------------------------------------------
    // the constructor
    // --------------------------------------------------------------------------------
    constructor(context : Context, attrs: AttributeSet ) : super(context, attrs )

    var xFraction: Float
        get() : Float {
            val size = Point()
            (context as FragmentActivity).windowManager.defaultDisplay.getSize( size )
            if (size.x == 0) {
                return 0f
            }
            // Example: x of -1080 on a 1080-pixel width reads as -1.0, one screen to the left;
            // zero width returns 0.
            return x / size.x
        }
        set( xFraction ) {
            val size = Point()
            (context as FragmentActivity).windowManager.defaultDisplay.getSize( size )
            val screenWidth =
                if (size.x > 0) size.x
                else 0
            // The width is the integer display width converted to float in the product; -1.0 on
            // 1080 pixels sets x to -1080.
            x =
                if ( screenWidth > 0) (xFraction * screenWidth)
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
            // Dividing by the display height gives 0.5 for y 960 on 1920 pixels; zero height
            // returns 0.
            return y / size.y
        }
        set( yFraction ) {
            val size = Point()
            (context as FragmentActivity).windowManager.defaultDisplay.getSize( size )
            val screenHeight =
                if (size.y > 0) size.y
                else 0
            y =
                if (screenHeight > 0) (yFraction * screenHeight)
                else 0f
        }

    companion object {
        private val className = SlidingScrollView::class.java.name
    }
}
