/*
 * Runs one of four jobs, chosen by an integer kind, after casting the untyped target and arg to
 * the types that job needs. Kind 0 forwards a JavaScript channel message through a Flutter binary
 * messenger. Kind 1 POSTs a captured word over HTTP, then posts a result toast to the main looper.
 * Kind 2 rebuilds a word activity's result panel from a JSON reply. Any other kind hands a
 * typeface to its callback. An instance holds only its three constructor values, so the caller
 * chooses the thread: kind 1 does network I/O, which Android forbids on the main thread, and kind
 * 2 touches views, which must happen on it.
 */
package app.task

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.bubble.ResultToastRunnable
import app.bubble.WordInputClickListener
import util.DeviceIdProvider
import app.font.TypefaceCallback
import org.json.JSONObject
import ru.alraro.app.WordInputActivity
import java.net.HttpURLConnection
import java.net.URL

/**
 * The casts in each branch are unchecked at construction, so a target or arg of the wrong type for
 * its kind throws ClassCastException only when run() executes.
 */
class MultiTaskRunnable(
    val kind: Int,
    val target: Any?,
    val arg: Any?,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> { // forwards a JavaScript channel message to Dart
                val channel = target as WebViewChannel
                val message = arg as String
                val api = channel.api
                val callback = ResultCallback(0)
                val registrar = api.channelApi
                // The message is sent only while the registry still holds this channel. Otherwise
                // the error branch runs and nothing reaches the messenger.
                if (!(registrar.instanceManager as InstanceRegistry).containsInstance(channel)) {
                    E0.g_2.i(
                        "missing-instance-error",
                        "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val messenger = registrar.binaryMessenger as F0.f
                    val codec = registrar.codec()
                    // The payload is a two-element list of the channel object followed by the
                    // message text, and the reply goes to a ReplyHandler wrapping the callback.
                    E0.a_2(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                        codec
                    ).l(listOf(channel, message), ReplyHandler(5, callback))
                }
            }
            1 -> { // background POST of a captured word
                val context = target as Context
                val word = arg as String
                // Starts false, so an exception anywhere before the status code is read leaves the
                // toast reporting failure.
                var ok = false
                var conn: HttpURLConnection? = null
                try {
                    val url =
                        URL("https://vocab.example/vocab-app/word/add")
                    // Connecting may take up to 15 seconds and each read up to 60 seconds before a
                    // timeout exception falls into the catch.
                    conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 15000
                        readTimeout = 60000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("X-Device-Id", DeviceIdProvider.deviceId(context))
                        setRequestProperty("X-Device-Name", "Android (capture)")
                        // If no invite code is stored, the header is still sent, with an empty
                        // value.
                        val invite = context
                            .getSharedPreferences("eb_prefs", Context.MODE_PRIVATE)
                            .getString("eb_code", "") ?: ""
                        setRequestProperty("X-Invite-Code", invite)
                    }
                    // For the word "cat" the body is {"word":"cat"}, written as UTF-8 bytes. The
                    // stream is closed by use before the status is read.
                    val body = JSONObject().put("word", word).toString()
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    // Reading responseCode completes the exchange. Any 2xx status counts as
                    // success, so 201 gives true and 302 or 404 give false.
                    ok = conn.responseCode in 200..299
                    conn.disconnect()
                } catch (e: Exception) {
                    // any failure is reported as not ok
                    conn?.disconnect()
                }
                // Reached on both success and failure, so exactly one result toast is queued per
                // run.
                Handler(Looper.getMainLooper()).post(ResultToastRunnable(context, ok))
            }
            2 -> { // shows the word lookup result
                val activity = target as WordInputActivity
                val j = arg as JSONObject?
                activity.add.isEnabled = true
                activity.add.setText("В словарь")
                // A null reply means the lookup failed. Only a toast is shown and the form stays
                // visible.
                if (j == null) {
                    Toast.makeText(activity, "Не вышло — проверь сеть", Toast.LENGTH_SHORT).show()
                } else {
                    val ACCENT = activity.accentColor
                    val SUBTLE = activity.subtleColor
                    val INK = activity.inkColor
                    val w = j.optString("word", "")
                    // An empty word in the reply keeps the previous currentWord, which the heading
                    // below then shows.
                    if (w.isNotEmpty()) activity.currentWord = w
                    val tr = j.optString("translation", "")
                    val ex = j.optString("example_en", "")
                    val situ = j.optString("situation_ru", "")

                    // Old result views are cleared first so repeated lookups don't stack panels.
                    activity.resultBox.removeAllViews()
                    val ww = TextView(activity)
                    ww.text = activity.currentWord
                    ww.textSize = 22f
                    ww.setTextColor(INK)
                    ww.typeface = android.graphics.Typeface.DEFAULT_BOLD
                    val trv = TextView(activity)
                    // An empty translation shows a fixed fallback line instead of a blank row.
                    trv.text = if (tr.isNotEmpty()) tr else "перевод откроется в Buddy"
                    trv.textSize = 16f
                    trv.setTextColor(INK)
                    trv.typeface = android.graphics.Typeface.DEFAULT_BOLD
                    trv.setPadding(0, activity.dp(2f), 0, 0)
                    activity.resultBox.addView(ww)
                    activity.resultBox.addView(trv)
                    // The example and situation rows are added only when their fields are
                    // non-empty, so the button row's top margin follows whichever view came last.
                    if (ex.isNotEmpty()) {
                        val ev = TextView(activity)
                        ev.text = "“$ex”"
                        ev.textSize = 14f
                        ev.setTextColor(SUBTLE)
                        ev.typeface = android.graphics.Typeface.create(
                            android.graphics.Typeface.DEFAULT, android.graphics.Typeface.ITALIC
                        )
                        ev.background = activity.roundedBackground(-0x208, 12f)
                        ev.setPadding(
                            activity.dp(12f), activity.dp(10f),
                            activity.dp(12f), activity.dp(10f)
                        )
                        activity.resultBox.addView(ev, WordInputActivity.topMarginParams(activity.dp(10f)))
                    }
                    if (situ.isNotEmpty()) {
                        val sv = TextView(activity)
                        sv.text = situ
                        sv.textSize = 13f
                        sv.setTextColor(SUBTLE)
                        activity.resultBox.addView(sv, WordInputActivity.topMarginParams(activity.dp(8f)))
                    }
                    val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
                    val more = activity.makeButton(ACCENT, "Ещё", INK).apply { setBackground(activity.secondaryButtonBackground()) }
                    val open = activity.makeButton(INK, "Открыть Buddy", ACCENT)
                    // Zero width with weight 1 splits the row evenly between the two buttons.
                    row.addView(more, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        rightMargin = activity.dp(9f)
                    })
                    row.addView(open, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    activity.resultBox.addView(row, WordInputActivity.topMarginParams(activity.dp(14f)))
                    more.setOnClickListener(WordInputClickListener(activity, 2))
                    open.setOnClickListener(WordInputClickListener(activity, 3))
                    // The form and result panels swap only on success; on failure the form is left
                    // as it was.
                    activity.formBox.visibility = View.GONE
                    activity.resultBox.visibility = View.VISIBLE
                }
            }
            else -> { // delivers a loaded typeface to its callback
                // Every kind other than 0, 1 and 2 lands here, so an unknown kind fails at this
                // cast rather than being ignored.
                val callback = target as TypefaceCallback
                val typeface = arg as Typeface
                callback.onTypefaceReady(typeface)
            }
        }
    }
}
