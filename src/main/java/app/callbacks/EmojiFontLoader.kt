package app.callbacks

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ThreadPoolExecutor

/**
 * Reads the emoji font from the provider at [authority] on the executor set under [lock], and
 * hands the Typeface (or the failure) to the callback.
 */
class EmojiFontLoader(val context: Context, val authority: String) {
    val lock = Any()
    var executor: ThreadPoolExecutor? = null

    fun load(callback: FontLoaderCallback) {
        val runOn = synchronized(lock) { executor!! }
        runOn.execute {
            try {
                val uri = Uri.Builder().scheme("content").authority(authority).appendPath("emoji").build()
                val file = File(context.cacheDir, "emoji_font.ttf")
                val input = context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
                input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
                callback.onLoaded(Typeface.createFromFile(file))
            } catch (th: Throwable) {
                callback.onFailed(th)
            }
        }
    }
}
