/*
 * Stores whether the main tutorial is finished as a boolean in private shared preferences named
 * after the package.
 */
package tutorial

import android.content.Context

import androidx.core.content.edit

class TutorialPreferences(
        context: Context
) {

    private val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    /**
     * Reads false until a value has been stored.
     */
    val hasFinishedMainTutorial: Boolean
        get() = preferences.getBoolean(HAS_FINISHED_MAIN_TUTORIAL, false)

    fun setHasFinishedMainTutorial(value: Boolean) {
        // The edit extension applies rather than commits, so the disk write is asynchronous.
        preferences.edit {
            putBoolean(HAS_FINISHED_MAIN_TUTORIAL, value)
        }
    }

    private companion object {
        const val HAS_FINISHED_MAIN_TUTORIAL = "HAS_FINISHED_MAIN_TUTORIAL"
    }
}
