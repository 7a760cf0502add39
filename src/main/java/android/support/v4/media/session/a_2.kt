package android.support.v4.media.session

import app.font.TypefaceCallback

/**
 * The emoji font loader's callback: the typeface arrives through onTypefaceReady, a failure
 * through [l].
 */
interface a_2 : TypefaceCallback {
    fun l(th: Throwable)
}
