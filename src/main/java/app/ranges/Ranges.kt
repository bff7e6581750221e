/*
 * Clamps Int and Long values to bounds and builds ranges that exclude their upper end.
 */
package app.ranges

fun Int.coerceAtLeast(minimumValue: Int): Int {

    return if (this < minimumValue) minimumValue else this
}

fun Long.coerceAtLeastLong(minimumValue: Long): Long {

    return if (this < minimumValue) minimumValue else this
}

fun Int.coerceAtMost(maximumValue: Int): Int {

    return if (this > maximumValue) maximumValue else this
}

fun Long.coerceAtMostLong(maximumValue: Long): Long {

    return if (this > maximumValue) maximumValue else this
}

fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {

    // An inverted pair such as minimum 5, maximum 2 has no valid result, so it throws instead of
    // clamping.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")

    if (this < minimumValue) return minimumValue

    if (this > maximumValue) return maximumValue

    return this
}

fun Int.until(to: Int): IntProgression {

    // The end is made inclusive by subtracting one, so 0.until(3) covers 0..2; at Int.MIN_VALUE
    // that subtraction would wrap to Int.MAX_VALUE, so an empty range is returned instead.
    return if (to <= Int.MIN_VALUE) IntRange.Companion.EMPTY else IntProgression.Companion.fromClosedRange(this, to - 1, 1)
}

operator fun Int.rangeUntil(to: Int): IntRange {

    // Same overflow guard as until, but the result is an IntRange.
    return if (to <= Int.MIN_VALUE) IntRange.Companion.EMPTY else IntRange(this, to - 1)
}
