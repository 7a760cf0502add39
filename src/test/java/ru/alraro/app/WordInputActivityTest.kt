/*
 * Drives WordInputActivity through its form and result views against the stub server. Each test
 * opens a fresh activity, types into input and clicks a button. It then waits with awaitMain for
 * the reply to swap formBox for resultBox, and uses texts and find to read the result rows. The
 * tests cover translating, adding to the dictionary, offline failures, voice input and its
 * language, and starting the listen bubble once the overlay and microphone permissions are
 * granted.
 */
package ru.alraro.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import support.awaitMain
import support.find
import support.offline
import support.texts

@RunWith(RobolectricTestRunner::class)
class WordInputActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, since most screens here reach the stub server.
     */
    @Before
    fun startServer() {
        StubServer.start()
    }

    /**
     * Each call builds a new activity, which is how the language test sees what the previous
     * screen stored.
     */
    private fun open() = Robolectric.buildActivity(WordInputActivity::class.java).setup().get()

    @Test
    fun translateShowsTheTranslationThenAddsFromTheResultRow() {
        val screen = open()
        // The surrounding spaces are trimmed before the text is shown or sent.
        screen.input.setText("  Look up  ")
        screen.translationView.performClick()
        // The button stays disabled while the request is in flight and is enabled again once the
        // result shows.
        assertFalse(screen.translationView.isEnabled)
        awaitMain("translation") { screen.resultBox.visibility == View.VISIBLE }
        assertEquals(listOf("Look up", "смотреть вверх", "Ещё", "В словарь"), texts(screen.resultBox))
        assertTrue(screen.translationView.isEnabled)
        assertEquals(View.GONE, screen.formBox.visibility)

        find(screen.resultBox, "В словарь")!!.performClick()
        awaitMain("card") { texts(screen.resultBox).contains("перевод откроется в Buddy") }
        // Adding lowercases the word: the card shows look up, and the server receives it that way.
        assertEquals("look up", texts(screen.resultBox)[0])
        assertTrue(StubServer.addedWords.contains("look up"))

        // This row returns to an empty form and hides the result.
        find(screen.resultBox, "Ещё")!!.performClick()
        assertEquals(View.VISIBLE, screen.formBox.visibility)
        assertEquals(View.GONE, screen.resultBox.visibility)
        assertEquals("", screen.input.text.toString())
    }

    @Test
    fun aPhraseOfThreeWordsOffersTheMainScreen() {
        val screen = open()
        // 12 + 800 = 812 characters are typed, and the word kept is cut to its first 600.
        screen.input.setText("take it easy" + " x".repeat(400))
        screen.translationView.performClick()
        awaitMain("translation") { screen.resultBox.visibility == View.VISIBLE }
        assertEquals(600, screen.lastWord.length)
        assertTrue(texts(screen.resultBox)[1].startsWith("брать это легко x"))

        // A phrase of several words offers this button, which opens MainActivity in listen mode
        // and closes this screen.
        find(screen.resultBox, "Открыть Buddy")!!.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("listen", started.getStringExtra("eb_action"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun addToDictionaryShowsTheCardAndOpensTheMainScreenWithTheWord() {
        val screen = open()
        screen.input.setText("apple")
        // Adding directly shows the full card: word, translation, example, usage hint and two
        // actions.
        screen.add.performClick()
        assertFalse(screen.add.isEnabled)
        awaitMain("card") { screen.resultBox.visibility == View.VISIBLE }
        assertEquals(
            listOf("apple", "яблоко", "“I eat an apple every day.”", "В магазине, когда выбираешь фрукты", "Ещё", "Открыть Buddy"),
            texts(screen.resultBox)
        )
        assertTrue(screen.add.isEnabled)

        find(screen.resultBox, "Открыть Buddy")!!.performClick()
        // The word travels inside the action itself, after the add: prefix.
        assertEquals("add:apple", shadowOf(app).nextStartedActivity.getStringExtra("eb_action"))
    }

    @Test
    fun emptyInputAndFailuresKeepTheForm() {
        val screen = open()
        screen.input.setText("   ")
        // Blank input leaves the button enabled and puts the focus back in input.
        screen.translationView.performClick()
        assertTrue(screen.translationView.isEnabled)
        assertTrue(screen.input.hasFocus())

        screen.input.setText("apple")
        offline {
            screen.translationView.performClick()
            // Both failures re-enable their button and show the same network toast, and the form
            // stays in place.
            awaitMain("translation toast") { screen.translationView.isEnabled }
            assertEquals("Не вышло — проверь сеть", ShadowToast.getTextOfLatestToast())
            ShadowToast.reset()
            screen.add.performClick()
            awaitMain("add toast") { screen.add.isEnabled }
            assertEquals("Не вышло — проверь сеть", ShadowToast.getTextOfLatestToast())
        }
        assertEquals(View.VISIBLE, screen.formBox.visibility)
        assertEquals(View.GONE, screen.resultBox.visibility)
    }

    @Test
    fun voiceInputAsksInTheChosenLanguageAndFillsTheInput() {
        val screen = open()
        find(screen.formBox, "Голос")!!.performClick()
        // By default the recognizer is asked for en-US.
        val asked = shadowOf(screen).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        assertEquals("en-US", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // Robolectric does not deliver activity results by itself, so the result is fed back by
        // hand.
        shadowOf(screen).receiveResult(
            asked.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("good morning"))
        )
        assertEquals("good morning", screen.input.text.toString())

        // From here Robolectric checks that some activity can handle each started intent; none
        // handles speech recognition, so the start fails and the screen falls back to a toast.
        shadowOf(app).checkActivities(true)
        find(screen.formBox, "Голос")!!.performClick()
        assertEquals("Голосовой ввод недоступен — введи вручную", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun languageButtonTogglesAndIsKeptAcrossLaunches() {
        val screen = open()
        screen.langButton.performClick()
        assertEquals("RU", screen.langButton.text.toString())
        // The choice is stored, so a second screen opens with RU and asks the recognizer for
        // ru-RU.
        assertTrue(screen.speechRu)

        val again = open()
        assertEquals("RU", again.langButton.text.toString())
        find(again.formBox, "Голос")!!.performClick()
        assertEquals("ru-RU", shadowOf(again).nextStartedActivityForResult.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        again.langButton.performClick()
        assertEquals("EN", again.langButton.text.toString())
    }

    @Test
    fun listenButtonStartsTheListenBubbleOnceAllowed() {
        val denied = open()
        find(denied.formBox, "Сказать фразу")!!.performClick()
        // Without overlay permission, the screen sends the user to its settings page and finishes.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(app).nextStartedActivity.action)
        assertTrue(denied.isFinishing)

        ShadowSettings.setCanDrawOverlays(true)
        val screen = open()
        find(screen.formBox, "Сказать фразу")!!.performClick()
        // With overlays allowed, the microphone permission is requested next and the screen stays
        // open.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).lastRequestedPermission.requestedPermissions[0])
        assertFalse(screen.isFinishing)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric records permission requests but never answers them, so the grant is made in
        // the shadow and the callback is called directly with the screen's own request code.
        screen.onRequestPermissionsResult(
            screen.permissionRequestCode, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertEquals(ListenBubbleService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
