package app.state

/**
 * A named sentinel; only its identity matters, and toString shows the name, e.g. <NULL>.
 */
private class Symbol(val symbol: String) {
    override fun toString(): String = "<$symbol>"
}

/**
 * Shared sentinel values, compared by identity; each exists once per process because they live in
 * an object.
 */
public object SentinelStates {
    @JvmField val nullState: Any = Symbol("NULL")
    @JvmField val uninitializedState: Any = Symbol("UNINITIALIZED")
    @JvmField val doneState: Any = Symbol("DONE")
}
