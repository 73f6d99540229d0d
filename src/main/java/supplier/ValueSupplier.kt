package supplier

/** Supplies a value of type V. */
interface ValueSupplier<out V>
