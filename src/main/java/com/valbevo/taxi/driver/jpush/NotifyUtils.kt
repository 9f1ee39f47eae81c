/*
 * Shows and clears order notifications. Each notification is titled with the app name and carries
 * the pushed message text. It sits on the high-importance channel "order", which is created first
 * on Android O and later. The caller's id decides whether a new notification replaces an earlier
 * one. cancelNotification removes every notification of the app, not only orders.
 */
package com.valbevo.taxi.driver.jpush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cn.jpush.android.api.CustomMessage
import com.valbevo.taxi.driver.R

/**
 * 订单通知
 */
object NotifyUtils {
    private const val CHANNEL_ID = "order"

    fun showNotification(context: Context, customMessage: CustomMessage, id: Int) {
        val title = context.getString(R.string.app_name)
        // Creating a channel that already exists does not add a second one, so this step can run
        // on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_HIGH)
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(customMessage.message)
                .setAutoCancel(true)
                .build()
        // Reusing an id replaces the shown notification, while a new id adds another one.
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    fun cancelNotification(context: Context) {
        NotificationManagerCompat.from(context).cancelAll()
    }
}
