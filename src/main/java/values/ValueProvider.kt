/*
 * Combines PropertyValue and ValueSupplier and adds a get() accessor for the value.
 */
package values

import supplier.ValueSupplier

interface ValueProvider<V> : PropertyValue<V>, ValueSupplier<V> {
    fun get() : V
}
