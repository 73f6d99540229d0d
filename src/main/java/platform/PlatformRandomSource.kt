package platform

import random.RandomSource
import random.ThreadLocalRandomSource

/**
 * Makes the platform's default RandomSource: one java.util.Random per thread.
 */
object PlatformRandomSource {
    fun create(): RandomSource = ThreadLocalRandomSource()
}
