package app.bubble

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

/**
 * Puts the listen bubble in the foreground (API 29+) as a microphone service, id 43.
 */
object MicrophoneForeground {
    fun start(service: Service, notification: Notification) {
        service.startForeground(43, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    }
}
