package app.media.store

import app.config.BuildFlavor

/** The visited sights are kept while the build reminds the user of nearby sights. */
class SyncState : IsVisitedSightFeatureAvailable {
    override fun invoke() = BuildFlavor.isReminderEnabled()
}
