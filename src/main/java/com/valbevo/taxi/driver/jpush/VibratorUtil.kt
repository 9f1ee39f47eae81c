/*
 * Vibrates the device once for 500 ms through the older one-shot Vibrator call, which needs the
 * VIBRATE permission.
 */
package com.valbevo.taxi.driver.jpush

import android.content.Context
import android.os.Vibrator

object VibratorUtil {
    @Suppress("DEPRECATION")
    fun vibrateDefault(context: Context) {
        (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(500)
    }
}
