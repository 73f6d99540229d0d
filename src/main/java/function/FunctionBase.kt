package function

/** The base of a function value. */
interface FunctionBase<out R>
