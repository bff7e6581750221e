/*
 * Pairs a nav element with its inflated tab view and position.
 */
package app.nav

import android.view.View
import com.velvetro.acframework.data.ACActionElement

class TabItem(
    val element: ACActionElement,
    val view: View?,
    private val position: Int
)
