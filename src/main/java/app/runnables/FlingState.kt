package app.runnables

import android.view.View
import android.widget.ListView

/**
 * The auto-scroll of a list that TaskRunnable 0 drives: the view that gets the touch cancel, the
 * list that scrolls, and the scroller that times it. The caller sets the flags and posts it.
 */
class FlingState(val targetView: View, val listView: ListView) {
    val scroller = Scroller()
    var animating = false
    var needsReset = false
    var needsCancel = false

    /**
     * True while the list can still scroll the way the scroller's scale points.
     */
    fun shouldAnimate(): Boolean = scroller.scale != 0f && listView.canScrollList(if (scroller.scale > 0f) 1 else -1)

    /**
     * interpolate() ramps from 0 to [progress] over [duration] ms after [startTime], then from
     * [progress] to 1 after [endTime] (-1 while no end is set).
     */
    class Scroller {
        var startTime = 0L
        var endTime = -1L
        var lastTime = 0L
        var progress = 0f
        var duration = 500L
        var scale = 0f

        fun interpolate(now: Long): Float =
            if (endTime < 0L || now < endTime) progress * ramp(now - startTime)
            else progress + (1f - progress) * ramp(now - endTime)

        private fun ramp(elapsed: Long): Float = (elapsed.toFloat() / duration).coerceIn(0f, 1f)
    }
}
