package app.callbacks

import app.font.TypefaceCallback

/**
 * The emoji font loader's callback: the typeface arrives through onTypefaceReady, a failure
 * through [onLoadFailed].
 */
interface EmojiFontCallback : TypefaceCallback {
    fun onLoadFailed(th: Throwable)
}
