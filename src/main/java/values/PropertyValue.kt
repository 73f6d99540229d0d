package values

/** A value that a property holds. */
interface PropertyValue<out V>
