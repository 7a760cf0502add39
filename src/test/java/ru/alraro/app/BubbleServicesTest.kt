/*
 * Exercises the two overlay bubble services under Robolectric: BubbleService, whose bubble opens
 * the word screen, and ListenBubbleService, which records speech and hands the result to
 * MainActivity. The touch helpers feed synthetic events straight into the bubble view, so dragging
 * and tapping run the view's own touch handling. The listen tests walk recordingState from 0
 * through 1 to 2 and write the recording file themselves. They wait for the service to stop itself
 * before reading the activity it started.
 */
package ru.alraro.app

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import support.awaitMain

@RunWith(RobolectricTestRunner::class)
class BubbleServicesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun tap(view: View) {
        touch(view, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(view, MotionEvent.ACTION_UP, 100f, 100f)
    }

    /**
     * The move shifts only x, so only the bubble's horizontal position should change.
     */
    private fun drag(view: View, dx: Float) {
        touch(view, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(view, MotionEvent.ACTION_MOVE, 100f + dx, 100f)
        touch(view, MotionEvent.ACTION_UP, 100f + dx, 100f)
    }

    @Test
    fun captureBubbleFollowsTheFingerAndATapOpensTheWordScreen() {
        val service = Robolectric.setupService(BubbleService::class.java)
        assertEquals(42, shadowOf(service).lastForegroundNotificationId)
        val channel = shadowOf(service).lastForegroundNotification.channelId
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(channel))
        val bubble = service.bubbleView!!
        val params = bubble.layoutParams as WindowManager.LayoutParams
        val startX = params.x

        drag(bubble, 30f)
        assertEquals(startX + 30, (bubble.layoutParams as WindowManager.LayoutParams).x)
        // A drag must not count as a tap.
        assertNull(shadowOf(app).nextStartedActivity)

        tap(bubble)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(WordInputActivity::class.java.name, opened.component!!.className)
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun listenBubbleRecordsThenSendsTheSpeechForTranslation() {
        StubServer.start()
        val service = Robolectric.setupService(ListenBubbleService::class.java)
        assertEquals(43, shadowOf(service).lastForegroundNotificationId)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)
        val bubble = service.bubbleView!!
        val startX = (bubble.layoutParams as WindowManager.LayoutParams).x
        drag(bubble, 30f)
        // Unlike the capture bubble, a 30 px drag to the right lowers x by 30 here.
        assertEquals(startX - 30, (bubble.layoutParams as WindowManager.LayoutParams).x)
        assertEquals(0, service.recordingState)

        tap(bubble)
        assertEquals(1, service.recordingState)
        assertNotNull(service.recorder)
        assertEquals("⏹", bubble.text.toString())
        val recording = service.outputFile!!
        // 11 + 900 = 911 characters, long enough to be sent, unlike the 5-character file in
        // aShortRecordingIsNotSent.
        recording.writeText("hello world" + " ".repeat(900))

        tap(bubble)
        assertEquals(2, service.recordingState)
        assertNull(service.recorder)
        // The result arrives later, so the test waits until the service has stopped itself.
        awaitMain("result") { shadowOf(service).isStoppedBySelf }
        val shown = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, shown.component!!.className)
        assertEquals("xlate", shown.getStringExtra("eb_action"))
        assertEquals("hello world", shown.getStringExtra("eb_en"))
        assertEquals("привет мир", shown.getStringExtra("eb_ru"))
        // The recording file is deleted once its text has been handled.
        assertFalse(recording.exists())
    }

    @Test
    fun aShortRecordingIsNotSent() {
        val service = Robolectric.setupService(ListenBubbleService::class.java)
        tap(service.bubbleView!!)
        service.outputFile!!.writeText("hello")
        tap(service.bubbleView!!)
        awaitMain("result") { shadowOf(service).isStoppedBySelf }
        val shown = shadowOf(app).nextStartedActivity
        // A too-short recording still ends in MainActivity, but with empty texts.
        assertEquals("", shown.getStringExtra("eb_en"))
        assertEquals("", shown.getStringExtra("eb_ru"))
    }

    /** A microphone that can't be opened. */
    @Implements(MediaRecorder::class)
    class BrokenMicrophone {
        @Implementation
        fun prepare() {
            throw java.io.IOException("no microphone")
        }
    }

    @Test
    @Config(shadows = [BrokenMicrophone::class])
    fun aRecorderThatFailsStopsTheService() {
        val service = Robolectric.setupService(ListenBubbleService::class.java)
        tap(service.bubbleView!!)
        // The failed start leaves the state at 0, shows a toast and stops the service.
        assertEquals(0, service.recordingState)
        assertEquals("Не удалось начать запись — проверь микрофон", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
