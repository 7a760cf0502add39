/*
 * Checks that WebView client callbacks and JavaScript channel messages are forwarded over
 * ChannelApi only for instances known to InstanceRegistry. The api stub records each channel name
 * and argument list in sent and replies with success. A test can therefore compare sent with the
 * exact messages expected. Forwarding is checked after the main looper is drained, and an instance
 * never added to the registry produces only a log entry.
 */
package app.task

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate

@RunWith(RobolectricTestRunner::class)
class WebViewBridgeTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = WebView(activity)
    private val sent = mutableListOf<Pair<String, Any?>>()
    /**
     * Shared by api and the tests: only instances added here get their callbacks sent.
     */
    private val registry = InstanceRegistry()

    /** The engine's side: answers every message with an empty list (success). */
    private val api = ChannelApi(ChannelApi.Registrar({ channel, message, reply ->
        sent += channel to message
        reply.reply(emptyList<Any>())
    }, registry, null))

    /**
     * Fixed request objects whose values only need to arrive unchanged among the sent arguments.
     */
    private val certRequest = object : ClientCertRequest() {
        override fun getKeyTypes(): Array<String>? = null
        override fun getPrincipals(): Array<Principal>? = null
        override fun getHost() = "bank.example"
        override fun getPort() = 443
        override fun proceed(privateKey: PrivateKey?, chain: Array<X509Certificate>?) {}
        override fun ignore() {}
        override fun cancel() {}
    }

    private val loadRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://page.example/next")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun webViewClientCallbacksOfARegisteredInstanceAreSent() {
        val client = WebViewInstance(api)
        registry.addInstance(client)
        client.onReceivedClientCertRequest(view, certRequest)
        client.shouldOverrideUrlLoading(view, loadRequest)
        shadowOf(Looper.getMainLooper()).idle()
        // Every message carries the instance itself first, then the callback's own arguments;
        // shouldOverrideUrlLoading is sent under the requestLoading name.
        assertEquals(
            listOf(
                "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest" to listOf(client, view, certRequest),
                "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading" to listOf(client, view, loadRequest)
            ),
            sent
        )
    }

    @Test
    fun javaScriptChannelMessagesOfARegisteredChannelAreSent() {
        val channel = WebViewChannel(api)
        registry.addInstance(channel)
        channel.postMessage("hello")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage" to listOf(channel, "hello")), sent)
    }

    @Test
    fun unregisteredInstancesAreOnlyLogged() {
        // Neither instance is added to registry, so each call ends in a log line instead of a
        // message.
        WebViewInstance(api).shouldOverrideUrlLoading(view, loadRequest)
        WebViewChannel(api).postMessage("hello")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sent.isEmpty())
        // One missing-instance log entry per unregistered call: two calls, two entries.
        assertEquals(2, ShadowLog.getLogs().count { it.msg.startsWith("missing-instance-error") })
    }
}
