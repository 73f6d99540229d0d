/*
 * Hands the base class the Random held by its own Storage instance.
 */
package random

import java.util.Random

class ThreadLocalRandomSource : AbstractRandomSource() {
    private val storage = Storage()

    override fun getRandom(): Random {
        return storage.get()
    }
}
