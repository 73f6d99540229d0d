package app.tour.geofence

import app.config.BuildFlavor

/** Tells whether this build reminds the user of the sights of the selected tour. */
class ReminderFeatureHolder {
    fun isEnabled(): Boolean = BuildFlavor.isReminderEnabled()
}
