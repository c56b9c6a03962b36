/*
 * Formats an epoch time in milliseconds, by default the current time, as a local date-time string
 * of year, month and day joined by "-", then a space, then hour, minute, second and milliseconds
 * joined by ":". The public method passes the private formatter both a Date and the raw time,
 * because the milliseconds come from the raw value while the other fields come from the Date.
 */
package com.samsung.android.gallery.support.utils

import java.util.Date

class TimeUtil {
    companion object {
        fun getTimestampMills(time: Long = System.currentTimeMillis()): String {
            return dateTimeMillsToString(Date(time), time, "-", ":")
        }

        private fun dateTimeMillsToString(date: Date, time: Long, dateSep: String, timeSep: String): String {
            // These Date getters use the default time zone, so the output is local time.
            val hour = date.hours
            val min = date.minutes
            val sec = date.seconds
            // Milliseconds past the last whole second, e.g. a time ending in 1042 gives 042.
            val mills = (time % 1000).toInt()
            return ("${dateToString(date, dateSep)} " +
                    (if (hour < 10) "0$hour" else "" + hour) + timeSep +
                    (if (min < 10) "0$min" else "" + min) + timeSep +
                    (if (sec < 10) "0$sec" else "" + sec) + timeSep +
                    mills.toString().padStart(3, '0'))
        }

        private fun dateToString(date: Date, sep: String): String {
            // Date counts years from 1900 and months from zero, so both are shifted back.
            val year = date.year + 1900
            val month = date.month + 1
            val day = date.date
            return (if (year < 1000) "0$year" else "" + year) + sep +
                    (if (month < 10) "0$month" else "" + month) + sep +
                    (if (day < 10) "0$day" else "" + day)
        }
    }
}
