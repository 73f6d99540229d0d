/*
 * Declares a source of ints whose companion object is itself a source, forwarding every call to
 * one platform-created default.
 */
package random

import platform.PlatformRandomSource
import java.io.Serializable

abstract class RandomSource {
    public abstract fun nextInt(): Int

    companion object DelegatingRandomSource : RandomSource(), Serializable {
        private val Default: RandomSource = PlatformRandomSource.create()

        override fun nextInt(): Int = Default.nextInt()
    }
}
