/*
 * Tells the phone maker by comparing Build.MANUFACTURER with a lowercase name while ignoring case,
 * so "HUAWEI" matches isHuawei and any other maker matches none.
 */
package com.valbevo.taxi.driver

import android.os.Build

/**
 * 手机厂商判断
 */
object RomUtils {
    fun isXiaomi() = isMaker("xiaomi")

    fun isHuawei() = isMaker("huawei")

    fun isMeizu() = isMaker("meizu")

    fun isVivo() = isMaker("vivo")

    fun isOppo() = isMaker("oppo")

    fun isSamsung() = isMaker("samsung")

    private fun isMaker(name: String) = Build.MANUFACTURER.equals(name, ignoreCase = true)
}
