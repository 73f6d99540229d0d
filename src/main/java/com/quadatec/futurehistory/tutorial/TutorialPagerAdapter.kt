/*
 * Supplies the tutorial pager's pages from the scenario's title, description and image arrays, all
 * read at the same position. The image array becomes plain resource ids once, at construction, and
 * is then recycled; titles and descriptions must be at least as long as it.
 */
package com.quadatec.futurehistory.tutorial

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import app.tutorial.IntroductionPageFragment
import tutorial.TutorialContent

/** The tutorial pages: one per image, then an empty page whose selection ends the tutorial. */
class TutorialPagerAdapter(scenario: TutorialContent, fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val titles = scenario.getTitles()
    private val descriptions = scenario.getDescriptions()
    private val imageResIds = scenario.getImages().let { images ->
        IntArray(images.length()) { images.getResourceId(it, -1) }.also { images.recycle() }
    }

    /**
     * One extra page: for example, 4 images give 5 pages, with positions 0 to 3 holding content
     * and 4 the blank end page.
     */
    override fun getCount() = imageResIds.size + 1

    override fun getItem(position: Int): Fragment =
        if (position < imageResIds.size) {
            IntroductionPageFragment.newInstance(
                titles[position].toString(), descriptions[position].toString(), imageResIds[position])
        } else {
            IntroductionPageFragment.newInstance("", "", -1)
        }
}
