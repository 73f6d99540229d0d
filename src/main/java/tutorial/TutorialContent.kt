/*
 * Supplies the tutorial's titles, descriptions and images from app resources. It picks the
 * deeplink arrays for WITH_DEEPLINK scenarios and falls back to the plain arrays when the scenario
 * differs or the deeplink array is empty.
 */
package tutorial

import android.content.res.Resources
import android.content.res.TypedArray

import com.quadatec.futurehistory.taunusstein.R

class TutorialContent(
        private val resources: Resources,
        val scenarioType: ScenarioType
) {

    /**
     * For example, a WITH_DEEPLINK scenario whose deeplink description array is empty gets
     * intro_tutorial_descriptions.
     */
    fun getDescriptions(): Array<CharSequence> {
        return resources.getTextArray(R.array.intro_tutorial_with_deeplink_descriptions)
            .takeIf { scenarioType == ScenarioType.WITH_DEEPLINK && it.isNotEmpty() }
            ?: resources.getTextArray(R.array.intro_tutorial_descriptions)
    }

    /**
     * The caller owns and must recycle the returned TypedArray; a rejected deeplink array is
     * recycled here before the fallback is obtained.
     */
    fun getImages(): TypedArray =
        resources.obtainTypedArray(R.array.intro_tutorial_with_deeplink_images)
            .takeIf { (scenarioType == ScenarioType.WITH_DEEPLINK && it.length() > 0).also { taken -> if (!taken) it.recycle() } }
            ?: resources.obtainTypedArray(R.array.intro_tutorial_images)

    /**
     * Obtains a new TypedArray on every call, and recycles it.
     */
    fun getImageCount() = getImages().run { length().also { recycle() } }

    fun getTitles(): Array<CharSequence> {
        return resources.getTextArray(R.array.intro_tutorial_with_deeplink_titles)
            .takeIf { scenarioType == ScenarioType.WITH_DEEPLINK && it.isNotEmpty() }
            ?: resources.getTextArray(R.array.intro_tutorial_titles)
    }
}
