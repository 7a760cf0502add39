/*
 * Helpers for Robolectric tests: poll the main looper until a condition holds, search a view tree
 * depth-first by TextView text, and run a block with stub.port naming a port nothing listens on.
 */
package support

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until [condition] holds (work done on background threads posts back to it).
 */
fun awaitMain(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (true) {
        // Runs every task already queued on the main looper, including those posted from
        // background threads, before each check.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The texts of the TextViews (buttons included) under [view], in layout order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The TextView under [view] that shows [text]. */
fun find(view: View, text: String): TextView? = when (view) {
    is TextView -> view.takeIf { it.text.toString() == text }
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
    else -> null
}

/** Runs [block] while the app's servers can't be reached. */
fun <T> offline(block: () -> T): T {
    val port = System.getProperty("stub.port")
    // Binding port 0 gets a free port that use closes at once, so the number is left with nothing
    // listening and connections to it fail.
    val closed = java.net.ServerSocket(0).use { it.localPort }
    System.setProperty("stub.port", closed.toString())
    try {
        return block()
    } finally {
        System.setProperty("stub.port", port)
    }
}
