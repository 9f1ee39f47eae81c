/*
 * A bound service that plays sounds through the SoundBinder it returns. play builds a MediaPlayer
 * from a raw resource, or from the default notification sound when the id is 0. stop releases the
 * player and clears it.
 */
package com.valbevo.taxi.driver.jpush

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Binder
import android.os.IBinder

/**
 * 声音服务：播放 raw 声音，0 为系统默认通知声音
 */
class SoundService : Service() {
    private var player: MediaPlayer? = null

    inner class SoundBinder : Binder() {
        fun play(soundRes: Int) {
            player = if (soundRes == 0) {
                // MediaPlayer.create returns null when the source cannot be prepared, which is why
                // the start call below is null-safe.
                MediaPlayer.create(this@SoundService, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            } else {
                MediaPlayer.create(this@SoundService, soundRes)
            }
            player?.start()
        }

        fun stop() {
            player?.release()
            player = null
        }
    }

    /**
     * Each bind gets a new binder, but every binder shares this service's single player field.
     */
    override fun onBind(intent: Intent): IBinder = SoundBinder()
}
