package app.font

import android.graphics.Typeface

/**
 * Receives a loaded typeface (MultiTaskRunnable's last branch delivers it on the main thread).
 */
interface TypefaceCallback {
    fun onTypefaceReady(typeface: Typeface)
}
