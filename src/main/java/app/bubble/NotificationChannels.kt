package app.bubble

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * The bubbles' notification channels (API 26+) and the notification builders on them: capture for the
 * capture bubble, listen for the listen bubble.
 */
object NotificationChannels {
    private const val CAPTURE_CHANNEL = "eb_capture"
    private const val LISTEN_CHANNEL = "eb_listen"

    fun captureChannel() = NotificationChannel(CAPTURE_CHANNEL, "Кнопка захвата слов", NotificationManager.IMPORTANCE_LOW)

    fun listenChannel() = NotificationChannel(LISTEN_CHANNEL, "Пузырь слушания", NotificationManager.IMPORTANCE_LOW)

    fun captureNotification(context: Context) = Notification.Builder(context, CAPTURE_CHANNEL)

    fun listenNotification(context: Context) = Notification.Builder(context, LISTEN_CHANNEL)
}
