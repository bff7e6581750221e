/*
 * Keeps a slot array that starts as null and can be read only by subclasses.
 */
package app.state

public abstract class SlotHolder<S : Slot<*>> {

	private var slots: Array<S>? = null
	
	protected fun slots(): Array<S>? {
		return this.slots
	}
}
