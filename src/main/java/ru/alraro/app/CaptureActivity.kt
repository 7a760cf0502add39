package ru.alraro.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.task.MultiTaskRunnable

/**
 * Takes the text selected in another app (PROCESS_TEXT) and adds it to the vocabulary in the
 * background; the toast tells how it went. Shows nothing itself.
 */
class CaptureActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val word = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()?.trim().orEmpty()
        if (word.isNotEmpty()) {
            Thread(MultiTaskRunnable(1, applicationContext, word)).start()
        }
        finish()
    }
}
