/*
 * Orders comparables by their natural order; reversed() returns the descending singleton instead
 * of wrapping.
 */
package app.ordering

internal object AscendingComparator : Comparator<Comparable<Any>> {

    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return a.compareTo(b)
    }

    override fun reversed(): Comparator<Comparable<Any>> {
        return DescendingComparator
    }
}
