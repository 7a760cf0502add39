/*
 * Drives the whole app in Robolectric the way the platform would start it, printing what appears
 * instead of asserting. It takes the launcher activity from the launch intent, then builds each
 * service and each later activity from the queues Robolectric keeps. Finally it prints the texts
 * of every window the window manager holds.
 */
package ru.alraro.app

import android.app.Activity
import android.app.Service
import android.view.WindowManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubserver.StubServer
import support.texts

/**
 * The app's start (see README), not a test: starts the stub servers, launches the launcher activity
 * from the manifest as Android does (overlays allowed), starts the services it asks for, and prints
 * what the screen and the overlays show.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        println("stub servers on 127.0.0.1:" + StubServer.start())
        ShadowSettings.setCanDrawOverlays(true)
        val app = RuntimeEnvironment.getApplication()
        // Fails at once if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        println("launched ${screen.javaClass.name}; the screen shows: " + texts(screen.window.decorView))
        // Each call takes one intent off the queue and the sequence ends at the first null, so
        // every requested service is built once; services are only created, never given
        // onStartCommand.
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().get()
            val notification = shadowOf(service).lastForegroundNotification
            println("started service ${service.javaClass.name}; notification: " + notification.extras.getCharSequence("android.text"))
        }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("started activity ${it.component}") }
        // The shadowed window manager lists every view added to it, the activity's window and the
        // overlays alike.
        val overlays = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        println("windows (the screen and the overlays over other apps): " + overlays.views.flatMap { texts(it) })
    }
}
