package app.directory

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class ClickItemTouchListener(val context: Context, val listener: OnItemClickListener) : RecyclerView.OnItemTouchListener {

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    var mGestureDetector: GestureDetector = GestureDetector(context, SingleTapListener())

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val childView = rv.findChildViewUnder(e.x, e.y)
        // The detector sees every event but reports true only on a single tap's up event, and only
        // when it lands on a child. A child whose position is pending (NO_POSITION) is ignored.
        if (null != childView && mGestureDetector.onTouchEvent(e)) {
            val position = rv.getChildAdapterPosition(childView)
            if (position != RecyclerView.NO_POSITION) listener.onItemClick(childView, position)
        }
        // Never claims the gesture, so scrolling and child views still get every event.
        return false
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // empty
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        // empty
    }

    class SingleTapListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true here is what makes onTouchEvent signal a tap.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return true
        }
    }
}
