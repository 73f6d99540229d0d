/*
 * Feeds a ViewPager2 with one SightDetailFragment per sight in a fixed list and offers position
 * helpers over that same list. Positions are list indices, so the page checks bound them by 0 and
 * the item count.
 */
package sight.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.model.Sight
import com.quadatec.futurehistory.sight.detail.SightDetailFragment

class SightsPagerAdapter(
    fa: FragmentActivity,
    private val sights: List<Sight>
) : FragmentStateAdapter(fa) {

    override fun getItemCount(): Int = sights.size

    // Return a NEW fragment instance in createFragment(int)
    override fun createFragment(position: Int): Fragment {
        val sight = sights[position]
        return SightDetailFragment.newInstance(sight)
    }

    // Helper for simple indexing
    fun indexOfSight(sight: Sight): Int {
        // Matches by sightId, not equality, returning the first hit or -1.
        for ((i, s) in sights.withIndex()) {
            if (s.sightId == sight.sightId) return i
        }
        return -1
    }

    fun getSight(position: Int): Sight {
        return sights[position]
    }

    fun hasNextPage(position: Int): Boolean {
        val nextPosition = position + 1

        // E.g. with 3 sights, position 2 gives 3, which is not below 3, so false.
        return nextPosition < itemCount
    }

    fun hasPreviousPage(position: Int): Boolean {
        val previousPosition = position - 1

        return previousPosition >= 0
    }
}
