package app.callbacks

import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.a_2
import app.task.MultiTaskRunnable
import java.util.concurrent.ThreadPoolExecutor

/**
 * Hands the loader's result to [callback] (the typeface on the main thread) and shuts the
 * executor down either way.
 */
class FontLoaderCallback(val callback: a_2, val executor: ThreadPoolExecutor) {
    fun onLoaded(typeface: Typeface) {
        Handler(Looper.getMainLooper()).post(MultiTaskRunnable(3, callback, typeface))
        executor.shutdown()
    }

    fun onFailed(th: Throwable) {
        callback.l(th)
        executor.shutdown()
    }
}
