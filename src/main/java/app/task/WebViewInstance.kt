package app.task

import android.os.Handler
import android.os.Looper
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.callbacks.DispatchRunnable

/**
 * The WebView client of the bridge: its callbacks are forwarded to the Flutter side from the main
 * thread.
 */
class WebViewInstance(val api: ChannelApi) : WebViewClient() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest) {
        handler.post(DispatchRunnable(this, view, request, 1))
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        handler.post(DispatchRunnable(this, view, request, 2))
        return false
    }
}
