package zentavan

import app.config.BuildFlavor

/**
 * Build flavor holder for checking whether the flavor is enabled
 */
class FlavorHolder(
    private val flavor: BuildFlavor = BuildFlavor.DEFAULT
) {
    /**
     * Decided by the flavor passed in, BuildFlavor.DEFAULT when none is given.
     */
    fun isEnabled(): Boolean {
        return flavor.isEnabled()
    }
}
