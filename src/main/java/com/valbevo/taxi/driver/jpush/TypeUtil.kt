/*
 * Parses push times in "yyyy-MM-dd HH:mm:ss" form, in the device time zone, into epoch
 * milliseconds; text in any other form makes parse throw ParseException.
 */
package com.valbevo.taxi.driver.jpush

import java.text.SimpleDateFormat
import java.util.Locale

object TypeUtil {
    /**
     * 推送时间 "yyyy-MM-dd HH:mm:ss" 转为毫秒
     */
    fun getTime(value: String): Long = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(value)!!.time
}
