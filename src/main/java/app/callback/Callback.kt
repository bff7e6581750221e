/*
 * Declares a single action, run, that takes and returns nothing.
 */
package app.callback

interface Callback<IT, SL> {

    fun run()

}
