/*
 * Keeps one process-wide SoundUtil that starts and binds SoundService, then forwards play requests
 * to the service's binder once the connection is up. init must run first, and play does nothing
 * until onServiceConnected has stored the binder.
 */
package com.valbevo.taxi.driver.jpush

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

/**
 * 语音播报工具类
 */
class SoundUtil private constructor(){
    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, when the JVM loads Holder.
     */
    private object Holder {
        val INSTANCE = SoundUtil()
    }

    companion object {
        fun getInstance(): SoundUtil {
            return Holder.INSTANCE
        }
    }

    private var binder: SoundService.SoundBinder?=null
    private val mConn = object: ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            binder = service as SoundService.SoundBinder
        }
        override fun onServiceDisconnected(name: ComponentName) {}
    }

    /**
     * 初始化：启动并绑定声音服务
     */
    fun init(appContext: Context){
        val soundIntent = Intent(appContext, SoundService::class.java)
        appContext.startService(soundIntent)
        appContext.bindService(soundIntent, mConn, Context.BIND_AUTO_CREATE)
    }

    /**
     * 播放声音
     * @param soundRes 声音资源
     */
    @JvmOverloads
    fun play(soundRes: Int = 0){
        // If the service is not bound yet, the request is dropped. Otherwise the current sound is
        // stopped before the new one starts.
        binder?: return
        binder!!.stop()
        binder!!.play(soundRes)
    }
}
