package com.valbevo.taxi.driver

import android.app.Application
import cn.jpush.android.api.JPushInterface
import com.valbevo.taxi.driver.jpush.SoundUtil
import com.valbevo.taxi.driver.speech.SpeechUtil

/**
 * Inits push, sound and speech before any screen runs; "launch" waits for the push id.
 */
class DriverApp : Application() {
    override fun onCreate() {
        super.onCreate()
        JPushInterface.init(this)
        SoundUtil.getInstance().init(this)
        SpeechUtil.getInstance().init(this)
    }
}
