package util

import android.content.Context
import android.content.Intent
import app.callbacks.EmojiFontLoader
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * The device's identity on the app server, the server calls that the bubbles and the word screen
 * share, and the device's emoji font provider.
 */
object DeviceIdProvider {

    /**
     * A random id made on first use and kept in eb_prefs, so it stays the same across launches.
     */
    fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences("eb_prefs", Context.MODE_PRIVATE)
        return prefs.getString("eb_device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("eb_device_id", it).apply() }
    }

    /**
     * The headers that identify the device; the invite code is sent empty when none is stored.
     */
    fun applyHeaders(context: Context, conn: HttpURLConnection, deviceName: String) {
        conn.setRequestProperty("X-Device-Id", deviceId(context))
        conn.setRequestProperty("X-Device-Name", deviceName)
        val invite = context.getSharedPreferences("eb_prefs", Context.MODE_PRIVATE).getString("eb_code", "") ?: ""
        conn.setRequestProperty("X-Invite-Code", invite)
    }

    /**
     * The status code and the body; for a failed status the body is the error body.
     */
    fun readResponse(conn: HttpURLConnection): Pair<Int, String> {
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        return code to (stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
    }

    /**
     * The server's translation of [text], or "" on any failure.
     */
    fun translate(context: Context, text: String): String {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL("https://app.example/api/translate").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            applyHeaders(context, conn, "Android")
            conn.outputStream.use { it.write(JSONObject().put("text", text).toString().toByteArray(Charsets.UTF_8)) }
            val (code, body) = readResponse(conn)
            conn.disconnect()
            if (code in 200..299) JSONObject(body).optString("translation", "") else ""
        } catch (_: Exception) {
            conn?.disconnect()
            ""
        }
    }

    /**
     * The loader of the emoji font provider that answers LOAD_EMOJI_FONT, or null when the device
     * has none.
     */
    fun loadFontConfig(context: Context): FontConfig? {
        val provider = context.packageManager
            .queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .firstOrNull()?.providerInfo ?: return null
        return FontConfig(EmojiFontLoader(context, provider.authority))
    }

    class FontConfig(val loader: EmojiFontLoader)
}
