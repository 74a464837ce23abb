package com.obrorix.dinle.extensions

import java.util.Calendar
import java.util.Date

/**
 * Compares one calendar field at a time, largest first; the first field smaller than now picks the
 * unit. Example: 3 May 10:00 viewed on 5 May gives "2 gün önce".
 */
fun Date.getTimeAgo(): String {
    // Split this date into calendar fields
    val calendar: Calendar = Calendar.getInstance()
    calendar.time = this

    val year = calendar[Calendar.YEAR]
    val month = calendar[Calendar.MONTH]
    val day = calendar[Calendar.DAY_OF_MONTH]
    val hour = calendar[Calendar.HOUR_OF_DAY]
    val minute = calendar[Calendar.MINUTE]


    // Both calendars use the default time zone, so fields compare in local time.
    val now: Calendar = Calendar.getInstance()
    val currentYear = now[Calendar.YEAR]
    val currentMonth = now[Calendar.MONTH]
    val currentDay = now[Calendar.DAY_OF_MONTH]
    val currentHour = now[Calendar.HOUR_OF_DAY]
    val currentMinute = now[Calendar.MINUTE]

    var ago = StringBuilder()

    // Determine time difference
    if (year < currentYear) {
        val y = currentYear - year

        if (y == 1) {
            ago.append(" ")
        }
        ago = StringBuilder(y.toString())

        ago.append(" yıl önce")
    } else if (month < currentMonth) {
        val m = currentMonth - month

        if (m == 1) {
            ago.append(" ")
        }
        ago = StringBuilder(m.toString())

        ago.append(" ay önce")
    } else if (day < currentDay) {
        val d = currentDay - day

        if (d == 1) {
            ago.append(" ")
        }
        ago = StringBuilder(d.toString())

        ago.append(" gün önce")
    } else if (hour < currentHour) {
        val h = currentHour - hour

        if (h == 1) {
            ago.append(" ")
        }
        ago = StringBuilder(h.toString())

        ago.append(" saat önce")
    } else if (minute < currentMinute) {
        val m = currentMinute - minute

        if (m == 1) {
            ago.append(" ")
        }
        ago = StringBuilder(m.toString())

        ago.append(" dakika önce")
    } else {
        // Reached when no field is smaller than now, such as within the same minute.
        return "1 dakika önce"
    }

    return ago.toString()
}
