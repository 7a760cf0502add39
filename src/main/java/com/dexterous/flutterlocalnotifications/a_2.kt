package com.dexterous.flutterlocalnotifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * The bubbles' notification channels (API 26+): c()/a() for the capture bubble, B()/b() for the
 * listen bubble.
 */
object a_2 {
    private const val CAPTURE_CHANNEL = "eb_capture"
    private const val LISTEN_CHANNEL = "eb_listen"

    fun c() = NotificationChannel(CAPTURE_CHANNEL, "Кнопка захвата слов", NotificationManager.IMPORTANCE_LOW)

    fun B() = NotificationChannel(LISTEN_CHANNEL, "Пузырь слушания", NotificationManager.IMPORTANCE_LOW)

    fun a(context: Context) = Notification.Builder(context, CAPTURE_CHANNEL)

    fun b(context: Context) = Notification.Builder(context, LISTEN_CHANNEL)
}
