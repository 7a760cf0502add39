/*
 * A foreground service that floats a draggable 48dp round button over other apps. onCreate
 * registers the notification channel on O+, promotes the service to the foreground, builds the
 * TextView and attaches it through WindowManager. Touches go to a BubbleTouchListener, which gets
 * the layout params, the view and state 0. onDestroy detaches the view again.
 */
package ru.alraro.app

import app.bubble.BubbleTouchListener
import app.bubble.NotificationChannels
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import kotlin.jvm.internal.Ref

class BubbleService : Service() {

    lateinit var wm: WindowManager
    var bubbleView: TextView? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannels.captureChannel()
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        val notification: Notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationChannels.captureNotification(this) else Notification.Builder(this))
            .setContentTitle("Parleo")
            .setContentText("Кнопка захвата слов активна")
            .setSmallIcon(android.R.drawable.ic_input_add)
            .build()
        // The channel created above has to exist before this notification is posted on O+. A
        // service started for the foreground must also call startForeground promptly.
        startForeground(42, notification)

        wm = getSystemService(WINDOW_SERVICE) as WindowManager

        val bubble = TextView(this).apply {
            text = "📚"
            textSize = 20f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xEE3D7BFF.toInt())
            }
        }
        bubbleView = bubble

        val size = dpToPx(48)
        // FLAG_NOT_FOCUSABLE leaves keyboard focus with the app underneath. The addView call below
        // needs the draw-over-other-apps permission.
        val params = WindowManager.LayoutParams(
            size, size,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            // x and y are offsets from the top-left corner. For example, at density 2.625, y = 180
            // × 2.625 = 472.5, which is truncated to 472 px.
            gravity = Gravity.TOP or Gravity.START
            x = dpToPx(8)
            y = dpToPx(180)
        }

        // These are mutable boxes handed to the listener, so any values it stores in them persist
        // between touch events for this bubble.
        val initialX = Ref.IntRef()
        val initialY = Ref.IntRef()
        val touchDownX = Ref.FloatRef()
        val touchDownY = Ref.FloatRef()
        val dragState = Ref.BooleanRef()

        bubble.setOnTouchListener(BubbleTouchListener(initialX, params, initialY, touchDownX, touchDownY, dragState, this, bubble, BUBBLE_STATE))
        wm.addView(bubble, params)
    }

    /**
     * START_STICKY lets the system restart the service after killing it, which runs onCreate again
     * and re-adds the bubble.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        super.onDestroy()
        bubbleView?.let {
            // removeView can throw if the view was never attached, for example when addView
            // failed. The exception is swallowed so destruction still completes.
            try { wm.removeView(it) } catch (_: Exception) {}
        }
        bubbleView = null
    }

    fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    companion object {
        const val BUBBLE_STATE = 0
    }
}
