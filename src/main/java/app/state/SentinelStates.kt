package app.state

import sa.c0_2

/**
 * Shared sentinel values, compared by identity; each exists once per process because they live in
 * an object.
 */
public object SentinelStates {
    @JvmField val nullState: c0_2 = c0_2("NULL")
    @JvmField val uninitializedState: c0_2 = c0_2("UNINITIALIZED")
    @JvmField val doneState: c0_2 = c0_2("DONE")
}
