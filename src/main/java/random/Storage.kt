package random

import java.util.Random

/**
 * Holds one java.util.Random per thread.
 */
class Storage : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
