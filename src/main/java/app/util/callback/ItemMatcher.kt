/*
 * Decides whether two items match and releases held resources through dispose.
 */
package app.util.callback

interface ItemMatcher<in R> {
    fun matches(oldItem: Any?, newItem: Any?): Boolean
    fun dispose()
}
