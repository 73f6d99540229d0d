package app.config

/**
 * The flags that set one build of the app apart from another. This build is the phone app of
 * the town's guide: every screen that the code offers is reachable.
 */
object BuildFlavor {
    /** The flags of this build (the one instance). */
    @JvmField val DEFAULT: BuildFlavor = this
    @JvmStatic val current: BuildFlavor get() = this
    @JvmStatic val flavorUtils: BuildFlavor get() = this

    @JvmStatic val isLite = false
    @JvmStatic val isHostedBuild = false
    val opensLinksInBrowser = false

    @JvmStatic fun isPhone() = true
    @JvmStatic fun isTablet() = false
    @JvmStatic fun isDemo() = false
    @JvmStatic fun isTest() = false
    @JvmStatic fun isDebug() = false
    @JvmStatic fun isDebugEnabled() = false
    @JvmStatic fun isGoogle() = true
    @JvmStatic fun isSampleBuild() = false
    @JvmStatic fun isPremium() = true

    /** The geocaching game of geofencing tours. */
    @JvmStatic fun isEnabled() = true
    @JvmStatic fun isGameBuild() = true
    /** The sight reminders of a selected tour. */
    @JvmStatic fun isReminderEnabled() = true
    @JvmStatic fun isGeofencingEnabled() = true

    @JvmStatic fun isArEnabled() = false
    @JvmStatic fun isTmpArEnabled() = true
    @JvmStatic fun isEyeMenuDisabled() = false
    @JvmStatic fun isPagingEnabled() = true
    @JvmStatic fun isClusteringEnabled() = true
    @JvmStatic fun isRouteLimitEnabled() = false

    @JvmStatic fun hasPartnerTours() = false
    @JvmStatic fun isDiscoverDisabled() = false
    @JvmStatic fun isDiscoverHidden() = false
    @JvmStatic fun isLocationNameVisible() = true
    @JvmStatic fun isTravelModeHidden() = false
    @JvmStatic fun isTravelModeEnabled() = true
    @JvmStatic fun isEndTourHidden() = false
    @JvmStatic fun isAuthorHidden() = false

    @JvmStatic fun isFilterEnabled() = true
    @JvmStatic fun hasCategoryIcons() = true

    @JvmStatic fun isStandardWelcomeEnabled() = true
    @JvmStatic fun isDownloadAllToursWelcomeEnabled() = false

    @JvmStatic fun hasSupportEmail() = true
    @JvmStatic fun usesFeedbackPage() = false
    @JvmStatic fun isAnalyticsDefaultEnabled() = false
}
