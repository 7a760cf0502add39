package app.runnables

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.Toolbar
import audio.AudioRouting
import ru.alraro.app.MainActivity
import widget.ScrollableListView
import work.TaskHolder

/**
 * taskId picks the branch, and each branch casts target to its own type, so a mismatched pair
 * fails with a ClassCastException at run time.
 */
class TaskRunnable(val taskId: Int, val target: Any?) : Runnable {

    /**
     * This constructor always uses id 4, which falls to the else branch.
     */
    constructor(target: TaskHolder, unused: Int) : this(4, target)

    override fun run() {
        when (taskId) {
            0 -> {
                val flingState = target as FlingState
                val recyclerView = flingState.targetView
                val scroller = flingState.scroller
                if (!flingState.animating) {
                    return
                }
                // A reset restarts timing from now. endTime -1 keeps the end check below from
                // firing.
                if (flingState.needsReset) {
                    flingState.needsReset = false
                    val currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis()
                    scroller.startTime = currentAnimationTimeMillis
                    scroller.endTime = -1L
                    scroller.lastTime = currentAnimationTimeMillis
                    scroller.progress = 0.5f
                }
                // Animation ends once the current time is past endTime plus duration, or when
                // shouldAnimate() refuses. Clearing animating makes later posts of this runnable
                // return at once.
                if ((scroller.endTime > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.endTime + scroller.duration) || !flingState.shouldAnimate()) {
                    flingState.animating = false
                    return
                }
                // The cancel event is sent only once per request, so the view drops any touch
                // gesture in progress before scrolling is driven from here.
                if (flingState.needsCancel) {
                    flingState.needsCancel = false
                    val uptimeMillis = SystemClock.uptimeMillis()
                    val obtain = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0)
                    recyclerView.onTouchEvent(obtain)
                    obtain.recycle()
                }
                // lastTime of zero means the scroller's timing was never set.
                if (scroller.lastTime == 0L) {
                    throw RuntimeException("Cannot compute scroll delta before calling start()")
                }
                val currentAnimationTimeMillis2 = AnimationUtils.currentAnimationTimeMillis()
                val interpolate = scroller.interpolate(currentAnimationTimeMillis2)
                val elapsed = currentAnimationTimeMillis2 - scroller.lastTime
                scroller.lastTime = currentAnimationTimeMillis2
                // The factor 4i - 4i² is 0 at i = 0 and i = 1 and peaks at 1.0 when i = 0.5. For
                // example, 16 ms elapsed with i = 0.5 and scale 2 gives 16 * 1.0 * 2 = 32.
                val f = elapsed * (((-4.0f) * interpolate * interpolate) + (interpolate * 4.0f)) * scroller.scale
                flingState.listView.scrollListBy(f.toInt())
                // The runnable reposts itself every animation frame until one of the early returns
                // above stops it.
                recyclerView.postOnAnimation(this)
                return
            }
            1 -> {
                val listView = target as ScrollableListView
                listView.pendingRefresh = null
                listView.drawableStateChanged()
                return
            }
            2 -> {
                val actionMenuView = (target as Toolbar).b
                val presenter = actionMenuView?.t
                if (presenter != null) {
                    presenter.showOverflow()
                    return
                }
                return
            }
            3 -> {
                val mainActivity = target as MainActivity
                val audioManager = mainActivity.getSystemService("audio") as AudioManager
                // From API 31 the communication device is switched. Older versions only turn on
                // the speakerphone when the mode is 3 and neither the speakerphone nor a wired
                // headset is already active.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Move communication from the earpiece (type 1) to the built-in speaker (type 2)
                    val device = audioManager.communicationDevice
                    if (device != null && device.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                        val builtinSpeaker = audioManager.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        if (builtinSpeaker != null) {
                            AudioRouting.selectDevice(audioManager, builtinSpeaker)
                        }
                    }
                } else if (audioManager.mode == AudioManager.MODE_IN_COMMUNICATION && !audioManager.isSpeakerphoneOn && !audioManager.isWiredHeadsetOn) {
                    audioManager.isSpeakerphoneOn = true
                }
                // Each run reschedules itself, so the routing check repeats every 1500 ms.
                mainActivity.handler.postDelayed(this, 1500L)
                return
            }
            else -> {
                val payload = (target as TaskHolder).payload
                return
            }
        }
    }
}
