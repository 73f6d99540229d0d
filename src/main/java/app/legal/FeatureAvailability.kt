package app.legal

import app.config.BuildFlavor

/**
 * Feature availability flags based on build flavor.
 */
class FeatureAvailability(
    private val flavor: BuildFlavor = BuildFlavor.DEFAULT
) {
    /**
     * The feature is available when the build is not a hosted build.
     */
    fun isAvailable(): Boolean = !BuildFlavor.isHostedBuild
}
