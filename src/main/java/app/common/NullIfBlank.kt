/*
 * Maps null, empty or whitespace-only strings to null and returns any other string unchanged.
 */
package app.common

fun String?.nullIfBlank() = if (isNullOrBlank()) null else this
