package values

/** A value that a call yields. */
interface CallableValue<out R>
