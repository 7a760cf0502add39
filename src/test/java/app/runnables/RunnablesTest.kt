/*
 * Runs TaskRunnable and MultiTaskRunnable against real views under Robolectric and checks what
 * each run does to the object it was given. The effects checked are a list scrolled frame by
 * frame, a cleared refresh with a redrawn background state, a shown popup menu and a delivered
 * typeface. RecordingList keeps every scrollListBy amount so the scroll steps can be compared with
 * the expected ramp. list() attaches it with 30 rows and drains the main looper so it is laid out
 * before any scroll.
 */
package app.runnables

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import app.font.TypefaceCallback
import app.task.MultiTaskRunnable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import widget.ScrollableListView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RunnablesTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** A list that keeps each scroll it is asked for. */
    class RecordingList(activity: Activity) : ListView(activity) {
        val scrolls = mutableListOf<Int>()

        override fun scrollListBy(y: Int) {
            scrolls += y
            super.scrollListBy(y)
        }
    }

    private fun list() = RecordingList(activity).apply {
        adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, (1..30).map { "item $it" })
        activity.setContentView(this)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun autoScrollScrollsEachFrameByTheRampUntilTheListEnds() {
        val list = list()
        val exact = FlingState(View(activity), list)
        val now = SystemClock.uptimeMillis()
        // Setting the scroller's times by hand makes the frame exactly 16 ms long and 250 ms into
        // the ramp, so the single scroll amount is predictable.
        exact.scroller.apply { startTime = now - 250; lastTime = now - 16; progress = 0.5f; scale = 2f }
        exact.animating = true
        TaskRunnable(0, exact).run()
        // i = 0.5 * 250/500 = 0.25, so 16 ms * (4i - 4i²) * 2 = 24
        assertEquals(listOf(24), list.scrolls)

        var cancels = 0
        val target = object : View(activity) {
            override fun onTouchEvent(event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_CANCEL) cancels++
                return true
            }
        }
        activity.addContentView(target, android.view.ViewGroup.LayoutParams(10, 10))
        // This run starts from the reset and cancel flags, with no scroller times set by hand.
        val fling = FlingState(target, list)
        fling.scroller.scale = 2f
        fling.animating = true
        fling.needsReset = true
        fling.needsCancel = true
        TaskRunnable(0, fling).run()
        assertEquals(0.5f, fling.scroller.progress)
        // Twenty seconds of looper time let later frames run until the list reaches its end; by
        // then exactly one cancel has reached the target and animating is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(1, cancels)
        assertTrue(list.scrolls.size > 2)
        assertFalse(list.canScrollList(1))
        assertFalse(fling.animating)
    }

    @Test
    fun autoScrollOfAScrollerNeverStartedFails() {
        val fling = FlingState(View(activity), list())
        fling.scroller.scale = 1f
        fling.animating = true
        // A scroller whose start was never set makes the run throw; the message comes from the
        // scroller's own check.
        val failure = assertThrows(RuntimeException::class.java) { TaskRunnable(0, fling).run() }
        assertEquals("Cannot compute scroll delta before calling start()", failure.message)
    }

    @Test
    fun pendingRefreshIsClearedAndTheDrawableStateRefreshed() {
        val list = ScrollableListView(activity)
        var refreshed = 0
        list.background = object : ColorDrawable(Color.WHITE) {
            override fun isStateful() = true

            override fun setState(stateSet: IntArray): Boolean {
                refreshed++
                return super.setState(stateSet)
            }
        }
        // Any non-null runnable marks a refresh as pending; the run must clear it and push the
        // drawable state exactly once more.
        list.pendingRefresh = Runnable {}
        // Counting from here ignores state changes made while the view was being created.
        val before = refreshed
        TaskRunnable(1, list).run()
        assertNull(list.pendingRefresh)
        assertEquals(before + 1, refreshed)
    }

    @Test
    fun toolbarOverflowShowsItsPopupMenu() {
        val toolbar = Toolbar(activity)
        activity.setContentView(toolbar)
        // An item is added so the menu has something to show.
        toolbar.b.t.popup.menu.add("Настройки")
        TaskRunnable(2, toolbar).run()
        // Robolectric records the most recently shown popup menu; it must be the very instance the
        // toolbar holds.
        val shown = ShadowPopupMenu.getLatestPopupMenu()
        assertSame(toolbar.b.t.popup, shown)
        assertTrue(shadowOf(shown).isShowing)
    }

    @Test
    fun typefaceIsDeliveredToItsCallback() {
        var delivered: Typeface? = null
        val callback = object : TypefaceCallback {
            override fun onTypefaceReady(typeface: Typeface) {
                delivered = typeface
            }
        }
        // The typeface reaches the callback during run itself, so no looper step is needed before
        // the check.
        MultiTaskRunnable(3, callback, Typeface.MONOSPACE).run()
        assertSame(Typeface.MONOSPACE, delivered)
    }
}
