/*
 * dp divides by the system display density and px multiplies by it, both truncating toward zero.
 */
package com.obrorix.dinle.extensions

import android.content.res.Resources

val Int.dp: Int
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()

val Int.px: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
