/*
 * Models a closed Int range with step one, where start and end read first and last, and any range
 * whose first exceeds last is empty.
 */
package app.ranges

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {

    companion object {
        /** An empty range of values of type Int. */
        val EMPTY = IntRange(1, 0)
    }

    override fun isEmpty(): Boolean = first > last

    override fun contains(value: Int): Boolean = first <= value && value <= last

    override val endInclusive: Int get() = last

    override val start: Int get() = first

    override fun equals(other: Any?): Boolean {
        // All empty ranges are equal whatever their bounds, so IntRange(5, 2) equals EMPTY.
        return other is IntRange && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last)
    }

    override fun hashCode(): Int {
        // Empty ranges share hash -1 to agree with equals; 1..3 hashes to 31 * 1 + 3 = 34.
        return if (isEmpty()) -1 else (31 * first + last)
    }

    override fun toString(): String = "$first..$last"
}
