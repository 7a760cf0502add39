package app.task

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * A JavaScript channel of the bridge: the page's messages are forwarded to the Flutter side from
 * the main thread.
 */
class WebViewChannel(val api: ChannelApi) {
    @JavascriptInterface
    fun postMessage(message: String) {
        Handler(Looper.getMainLooper()).post(MultiTaskRunnable(0, this, message))
    }
}
