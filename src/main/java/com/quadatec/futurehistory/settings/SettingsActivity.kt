/*
 * Shows a settings screen with a switch that mirrors the app-tracking flag. onCreate builds a flag
 * reader and writer from DependencyFactory, sets the switch from the reader, and sends every later
 * toggle through the companion function to the writer.
 */
package com.quadatec.futurehistory.settings

import android.os.Bundle
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import app.base.BaseToolbarActivity
import app.di.DependencyFactory
import app.settings.flag.FlagReader
import app.settings.flag.FlagWriter
import com.quadatec.futurehistory.taunusstein.R

class SettingsActivity : BaseToolbarActivity() {

    private lateinit var isAppTrackingEnabled: FlagReader
    private lateinit var setAppTrackingEnabled: FlagWriter

    companion object {
        private fun onTrackingSwitchChanged(activity: SettingsActivity, button: CompoundButton, isChecked: Boolean) {
            activity.setAppTrackingEnabled.setEnabled(isChecked)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both flag objects must exist before the listener below is attached, since the lateinit
        // writer is read on the first toggle.
        isAppTrackingEnabled = DependencyFactory.createAppTrackingFlagReader(this)
        setAppTrackingEnabled = DependencyFactory.createAppTrackingFlagWriter(this)

        setContentView(R.layout.activity_settings)

        val activityTitle = getString(R.string.main_drawer_menu_settings)
        setToolbarTitle(activityTitle)

        val switchFirebase: SwitchCompat = findViewById(R.id.settings_switch_firebase)
        // The initial state is set before the listener is attached, so it is not written back to
        // the flag.
        switchFirebase.isChecked = isAppTrackingEnabled.isEnabled()
        switchFirebase.setOnCheckedChangeListener { button, isChecked ->
                    onTrackingSwitchChanged(this, button, isChecked)
                }
    }
}
