/*
 * Declares a single no-argument callback for reacting to an action.
 */
package app.nav

interface OnActionListener {
    fun onAction()
}
