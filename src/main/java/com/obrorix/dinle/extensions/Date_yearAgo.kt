package com.obrorix.dinle.extensions

import java.util.Date

/**
 * Splits the real time elapsed since this date into whole units, largest first; the first unit
 * that is reached picks the text. A month counts as 30 days and a year as 365. Example: 3 May
 * 10:00 viewed on 5 May 11:00 gives "2 gün önce", and 10:59 viewed at 11:01 gives "2 dakika önce".
 */
fun Date.getTimeAgo(): String {
    val minutes = ((Date().time - time) / 60000).toInt()
    val hours = minutes / 60
    val days = hours / 24
    val months = days / 30
    val years = days / 365

    var ago = StringBuilder()

    // Determine time difference
    if (years > 0) {
        if (years == 1) {
            ago.append(" ")
        }
        ago = StringBuilder(years.toString())

        ago.append(" yıl önce")
    } else if (months > 0) {
        if (months == 1) {
            ago.append(" ")
        }
        ago = StringBuilder(months.toString())

        ago.append(" ay önce")
    } else if (days > 0) {
        if (days == 1) {
            ago.append(" ")
        }
        ago = StringBuilder(days.toString())

        ago.append(" gün önce")
    } else if (hours > 0) {
        if (hours == 1) {
            ago.append(" ")
        }
        ago = StringBuilder(hours.toString())

        ago.append(" saat önce")
    } else if (minutes > 0) {
        if (minutes == 1) {
            ago.append(" ")
        }
        ago = StringBuilder(minutes.toString())

        ago.append(" dakika önce")
    } else {
        // Reached when less than a minute has passed, or the date lies ahead.
        return "1 dakika önce"
    }

    return ago.toString()
}
