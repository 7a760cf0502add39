package ru.alraro.app

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import app.bubble.UiHelpers
import app.runnables.TaskRunnable
import app.ui.HostView

/**
 * The main screen: shows what it is handed (eb_action, eb_en, eb_ru), keeps the capture bubble
 * running when overlays are allowed, and routes call audio to the speaker every 1500 ms.
 */
class MainActivity : Activity() {
    val handler = Handler(Looper.getMainLooper())
    private lateinit var hostView: HostView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hostView = HostView(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            UiHelpers.markImportantForAutofill(hostView)
        }
        setContentView(hostView)
        show(intent)
        if (Settings.canDrawOverlays(this)) {
            val bubble = Intent(this, BubbleService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) UiHelpers.startMainService(this, bubble) else startService(bubble)
        }
        handler.post(TaskRunnable(3, this))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        show(intent)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun show(intent: Intent) {
        hostView.text = listOf(title, intent.getStringExtra("eb_action"), intent.getStringExtra("eb_en"), intent.getStringExtra("eb_ru"))
            .filterNot { it.isNullOrEmpty() }
            .joinToString("\n")
    }
}
