package app.callbacks

import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import app.task.MultiTaskRunnable
import java.util.concurrent.ThreadPoolExecutor

/**
 * Hands the loader's result to [callback] (the typeface on the main thread) and shuts the
 * executor down either way.
 */
class FontLoaderCallback(val callback: EmojiFontCallback, val executor: ThreadPoolExecutor) {
    fun onLoaded(typeface: Typeface) {
        Handler(Looper.getMainLooper()).post(MultiTaskRunnable(3, callback, typeface))
        executor.shutdown()
    }

    fun onFailed(th: Throwable) {
        callback.onLoadFailed(th)
        executor.shutdown()
    }
}
