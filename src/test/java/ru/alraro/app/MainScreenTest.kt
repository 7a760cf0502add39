/*
 * Checks MainActivity and CaptureActivity end to end against the stub server. MainActivity shows
 * the title and the eb_ extras of its intent in its HostView and starts BubbleService. It also
 * keeps audio on the built-in speaker even after the route is moved away. CaptureActivity trims
 * shared text, sends it as a new word, finishes at once and reports the outcome in a toast.
 */
package ru.alraro.app

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.view.View
import app.ui.HostView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import support.awaitMain
import support.offline
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun mainScreenShowsWhatItIsHandedStartsTheBubbleAndRoutesToTheSpeaker() {
        ShadowSettings.setCanDrawOverlays(true)
        val audio = app.getSystemService(AudioManager::class.java)!!
        val earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        shadowOf(audio).setAvailableCommunicationDevices(listOf(earpiece, speaker))
        // Starting on the earpiece shows that the activity itself moves the route to the speaker.
        audio.setCommunicationDevice(earpiece)

        val launch = Intent(app, MainActivity::class.java).putExtra("eb_action", "xlate").putExtra("eb_en", "hello").putExtra("eb_ru", "привет")
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val screen = controller.get()
        // The HostView is the first child of the content frame.
        val host = screen.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as HostView }
        // Lines are joined with newlines in this order: title, action, English text, translated
        // text.
        assertEquals("Словарь\nxlate\nhello\nпривет", host.text.toString())
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, host.importantForAutofill)
        assertEquals(BubbleService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)

        audio.setCommunicationDevice(earpiece)
        // Moving the route back and letting 1.5 s of looper time pass shows that the speaker is
        // restored, not only chosen once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)

        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("eb_action", "listen"))
        // A new intent carrying only an action replaces all earlier lines.
        assertEquals("Словарь\nlisten", host.text.toString())
    }

    @Test
    fun capturedTextIsAddedToTheVocabulary() {
        StubServer.start()
        val capture = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "  serendipity ")
        assertTrue(Robolectric.buildActivity(CaptureActivity::class.java, capture).setup().get().isFinishing)
        awaitMain("toast") { ShadowToast.getLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("✓ слово добавлено"))
        // The word reaches the server trimmed of its surrounding spaces.
        assertTrue(StubServer.addedWords.contains("serendipity"))

        ShadowToast.reset()
        // With the network down, the same capture ends in the failure toast.
        offline {
            Robolectric.buildActivity(CaptureActivity::class.java, capture).setup()
            awaitMain("toast") { ShadowToast.getLatestToast() != null }
        }
        assertEquals("Не удалось добавить слово", ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        val blank = Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "   ")
        assertTrue(Robolectric.buildActivity(CaptureActivity::class.java, blank).setup().get().isFinishing)
        // The real sleep gives background work time to post its result before the looper is
        // drained, so a missing toast means none was shown.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getLatestToast())
    }
}
