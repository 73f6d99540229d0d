/*
 * Orders comparables opposite to natural order by swapping arguments; reversed() returns the
 * ascending singleton.
 */
package app.ordering

internal object DescendingComparator : Comparator<Comparable<Any>> {

    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return b.compareTo(a)
    }

    override fun reversed(): Comparator<Comparable<Any>> {
        return AscendingComparator
    }
}
