/*
 * Base for mutable lists whose subclasses supply their size and index-based removal.
 */
package collections

abstract class AbstractIndexedList<E> protected constructor() : java.util.AbstractList<E>(), MutableList<E> {

    abstract override val size: Int

    abstract override fun removeAt(index: Int): E
}
