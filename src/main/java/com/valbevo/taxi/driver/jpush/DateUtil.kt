/*
 * Formats and compares push times in the device's default time zone. Times become "HH:mm" or
 * "MM-dd" text, and getTimeDiff measures from today's midnight so that getDifferDays can turn the
 * gap into a whole-day offset.
 */
package com.valbevo.taxi.driver.jpush

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object DateUtil {
    private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

    fun getHourMinute(time: Long): String = format("HH:mm", time)

    fun getStringFromMMDD(time: Long): String = format("MM-dd", time)

    /**
     * 距今天零点的毫秒数
     */
    fun getTimeDiff(time: Long): Long {
        val today = Calendar.getInstance()
        today.set(Calendar.HOUR_OF_DAY, 0)
        today.set(Calendar.MINUTE, 0)
        today.set(Calendar.SECOND, 0)
        today.set(Calendar.MILLISECOND, 0)
        // Example: tomorrow at 10:00 gives one day plus ten hours, which getDifferDays divides
        // down to 1; any time earlier than today's midnight gives a negative value.
        return time - today.timeInMillis
    }

    /**
     * 相差天数：今天 0，明天 1，后天 2
     */
    fun getDifferDays(diff: Long): Int = (diff / DAY_MILLIS).toInt()

    private fun format(pattern: String, time: Long) = SimpleDateFormat(pattern, Locale.CHINA).format(time)
}
