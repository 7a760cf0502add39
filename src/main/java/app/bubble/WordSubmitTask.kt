/*
 * Submits or translates a word and posts the result back to the UI thread of the given
 * WordInputActivity. kind 0 sends the word as JSON and forwards the returned card; any other kind
 * forwards the result of DeviceIdProvider.translate.
 */
package app.bubble

import util.DeviceIdProvider
import app.callbacks.DispatchRunnable
import app.task.MultiTaskRunnable
import org.json.JSONObject
import ru.alraro.app.WordInputActivity
import java.net.HttpURLConnection
import java.net.URL

class WordSubmitTask(
    val activity: WordInputActivity,
    val word: String,
    val kind: Int,
) : Runnable {
    override fun run() {
        if (kind == 0) {
            var c: HttpURLConnection? = null
            val card = try {
                val url = URL("https://app.example/api/word/add")
                c = url.openConnection() as HttpURLConnection
                c.requestMethod = "POST"
                c.connectTimeout = 15_000
                c.readTimeout = 60_000
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                DeviceIdProvider.applyHeaders(activity, c, "Android (capture)")
                c.outputStream.use { os ->
                    val body = JSONObject().put("word", word).toString()
                    os.write(body.toByteArray(Charsets.UTF_8))
                }
                val (code, text) = DeviceIdProvider.readResponse(c)
                c.disconnect()
                // Only a 2xx status parses the body: 201 yields the card object, while 404 yields
                // null. optJSONObject also gives null when the "card" key is absent.
                if (code in 200..299) {
                    JSONObject(text).optJSONObject("card")
                } else {
                    null
                }
            } catch (_: Exception) {
                c?.disconnect()
                null
            }
            // This runs even when card is null, so the UI always gets a callback for kind 0.
            activity.runOnUiThread(MultiTaskRunnable(2, activity, card))
        } else {
            val message = DeviceIdProvider.translate(activity, word)
            activity.runOnUiThread(DispatchRunnable(activity, message, word, 4))
        }
    }
}
