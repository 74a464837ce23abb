package com.obrorix.dinle.utils

/**
 * Milliseconds as "mm:ss", e.g. 65000 gives "01:05".
 */
fun Int.getTimeString(): String {
    val seconds = this / 1000
    return String.format("%02d:%02d", seconds / 60, seconds % 60)
}
