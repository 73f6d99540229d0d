/*
 * Joins CallableValue and FunctionBase into one type and adds no members.
 */
package values

import function.FunctionBase

interface DeferredValue<R> : CallableValue<R>, FunctionBase<R>
