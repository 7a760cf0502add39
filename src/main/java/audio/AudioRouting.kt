package audio

import android.media.AudioDeviceInfo
import android.media.AudioManager

/**
 * Routes call audio to a device (API 31+).
 */
object AudioRouting {
    fun selectDevice(audioManager: AudioManager, device: AudioDeviceInfo): Boolean =
        audioManager.setCommunicationDevice(device)
}
