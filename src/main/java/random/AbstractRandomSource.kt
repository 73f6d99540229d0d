package random

import java.util.Random

/**
 * A RandomSource whose numbers come from the java.util.Random that getRandom returns.
 */
abstract class AbstractRandomSource : RandomSource() {
    abstract fun getRandom(): Random

    override fun nextInt(): Int = getRandom().nextInt()
}
