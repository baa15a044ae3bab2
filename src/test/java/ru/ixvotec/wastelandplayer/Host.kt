package ru.ixvotec.wastelandplayer

import android.content.ComponentName
import android.content.Intent
import android.os.Looper

import androidx.media3.session.MediaSessionService

import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Android's part: creates PlaybackService, hands its binder to whoever binds it, and destroys it
 * after the test, since Media3 allows one live session per id in the process.
 */
class PlaybackServiceRule : ExternalResource() {
    lateinit var service: ServiceController<PlaybackService>

    public override fun before() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, PlaybackService::class.java)
        service = Robolectric.buildService(PlaybackService::class.java).create()
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
    }

    public override fun after() {
        service.destroy()
    }
}

/** Runs the main looper until [done] holds, as Android's would run on its own. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
