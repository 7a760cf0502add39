/*
 * A foreground service tied to listening that shows a 54dp round overlay button. Its fields hold a
 * MediaRecorder, its output file and a recording state, which this class only reads and clears.
 * onCreate follows the same steps as BubbleService: channel, foreground notification, view, layout
 * params and a BubbleTouchListener, here with state 1. onDestroy stops and releases any recorder
 * before removing the view.
 */
package ru.alraro.app

import app.bubble.BubbleTouchListener
import app.bubble.MicrophoneForeground
import app.bubble.NotificationChannels
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import kotlin.jvm.internal.Ref
import java.io.File

/**
 * Оверлейный сервис: полупрозрачный «пузырь» слушания поверх других окон.
 */
class ListenBubbleService : Service() {

    lateinit var wm: WindowManager
    @JvmField var bubbleView: TextView? = null

    @JvmField var recorder: MediaRecorder? = null
    @JvmField var outputFile: File? = null
    /**
     * This starts at 0, and this class never changes it.
     */
    @JvmField var recordingState = 0

    /**
     * The top byte of each colour is alpha, so every colour is slightly translucent. pressedColor
     * and recordingColor are not used inside this class.
     */
    val bubbleColor = 0xEE3D7BFF.toInt()
    @JvmField val pressedColor = 0xEEE5484D.toInt()
    @JvmField val recordingColor = 0xEE7A8296.toInt()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannels.listenChannel()
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        val notification: Notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationChannels.listenNotification(this) else Notification.Builder(this))
            .setContentTitle("Parleo")
            .setContentText("Тапни пузырь, чтобы слушать; ещё раз — перевод")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .build()
        // On API 29+ the foreground start goes through MicrophoneForeground. Below that it calls
        // startForeground directly with id 43.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MicrophoneForeground.start(this, notification)
        } else {
            startForeground(43, notification)
        }

        wm = getSystemService(WINDOW_SERVICE) as WindowManager

        val bubble = TextView(this).apply {
            text = "🎧"
            textSize = 20f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(bubbleColor)
            }
        }
        bubbleView = bubble

        val size = dpToPx(54)
        val params = WindowManager.LayoutParams(
            size, size,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            // With Gravity.END, x is measured from the right edge, so the bubble starts 10dp in
            // from the right and 160dp down.
            gravity = Gravity.TOP or Gravity.END
            x = dpToPx(10)
            y = dpToPx(160)
        }

        val initialX = Ref.IntRef()
        val initialY = Ref.IntRef()
        val touchDownX = Ref.FloatRef()
        val touchDownY = Ref.FloatRef()
        val dragState = Ref.BooleanRef()

        // The listener gets 1 here where BubbleService passes 0; otherwise it receives the same
        // kinds of arguments.
        bubble.setOnTouchListener(
            BubbleTouchListener(initialX, params, initialY, touchDownX, touchDownY, dragState, this, bubble, 1)
        )
        wm.addView(bubble, params)
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onDestroy() {
        super.onDestroy()
        // stop throws when the recorder is not recording, so each call has its own try and release
        // still runs. stop comes first because a released recorder cannot be stopped.
        try { recorder?.stop() } catch (_: Exception) {}
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        // Removal is guarded as in BubbleService, and bubbleView is cleared afterwards so no stale
        // view reference remains.
        bubbleView?.let {
            try { wm.removeView(it) } catch (_: Exception) {}
        }
        bubbleView = null
    }

    fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()
}
