package app.callbacks

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.graphics.Typeface
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.awaitMain
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EmojiFontTest {
    private val app = RuntimeEnvironment.getApplication()
    private val executor = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())
    private var typeface: Typeface? = null
    private var failure: Throwable? = null
    private val callback = object : EmojiFontCallback {
        override fun onLoadFailed(th: Throwable) {
            failure = th
        }

        override fun onTypefaceReady(typeface: Typeface) {
            this@EmojiFontTest.typeface = typeface
        }
    }

    /** The device's emoji font provider: serves the font file at content://fonts.example/emoji. */
    class FontProvider : ContentProvider() {
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val font = File(context!!.cacheDir, "served.ttf")
            if (uri.lastPathSegment != "emoji" || !font.exists()) throw FileNotFoundException(uri.toString())
            return ParcelFileDescriptor.open(font, ParcelFileDescriptor.MODE_READ_ONLY)
        }

        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = "font/ttf"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun installProvider() {
        val info = ProviderInfo().apply {
            authority = "fonts.example"
            packageName = "com.example.fonts"
            name = FontProvider::class.java.name
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent("androidx.content.action.LOAD_EMOJI_FONT"), ResolveInfo().apply { providerInfo = info }
        )
        Robolectric.buildContentProvider(FontProvider::class.java).create(info)
    }

    private fun load() = DispatchRunnable(FontRequestHolder(app), callback, executor, 0).run()

    @Test
    fun withoutAProviderTheLoadFails() {
        load()
        assertEquals("EmojiCompat font provider not available on this device.", failure!!.message)
        assertTrue(executor.isShutdown)
    }

    @Test
    fun theProvidersFontReachesTheCallbackAndAFailingProviderIsReported() {
        installProvider()
        File(app.cacheDir, "served.ttf").writeBytes(ByteArray(64) { it.toByte() })
        load()
        awaitMain("typeface") { typeface != null }
        assertNotNull(typeface)
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))

        File(app.cacheDir, "served.ttf").delete()
        val again = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())
        DispatchRunnable(FontRequestHolder(app), callback, again, 0).run()
        assertTrue(again.awaitTermination(5, TimeUnit.SECONDS))
        assertTrue(failure is FileNotFoundException)
    }
}
