/*
 * Formats a byte count in decimal units, rounding up: 1,500,000 gives 1500 KB, 2,500,000 gives 3
 * MB.
 */
package app.common

import kotlin.math.ceil

fun formatFileSize(number: Int): String {
    val size = number.toDouble()

    return if (size < 2_000_000) {
        "${ceil(size / 1000).toInt()} KB"
    } else {
        "${ceil(size / 1_000_000).toInt()} MB"
    }
}
