/*
 * Reports an emulator when Build.PRODUCT contains "sdk" anywhere in its name.
 */
package opengl

import android.os.Build

fun isEmulator(): Boolean {
    val product = Build.PRODUCT
    return product.contains("sdk")
}
