package util.random

import platform.PlatformRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * Random source backed by the current thread's [ThreadLocalRandom].
 */
class ThreadLocalRandomSource : PlatformRandom() {
    /**
     * Fetched on each call, so the returned Random belongs to the calling thread and should not be
     * shared across threads.
     */
    override fun javaRandom(): Random = ThreadLocalRandom.current()
}
