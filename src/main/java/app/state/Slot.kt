/*
 * Empty abstract base, generic in F, that SlotHolder's slot arrays are typed against.
 */
package app.state

public abstract class Slot<F> {
}
