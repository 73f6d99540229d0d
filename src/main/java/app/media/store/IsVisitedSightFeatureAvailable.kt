package app.media.store

/** Tells whether this build keeps track of the sights the user has visited. */
fun interface IsVisitedSightFeatureAvailable {
    operator fun invoke(): Boolean
}
