package ru.ixvotec.wastelandplayer

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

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

    /** Destroys the service and creates a new one, as after the process is killed. */
    fun restart() {
        after()
        before()
    }
}

/** Connects a MediaController to PlaybackService as MainActivity does. */
fun connectController(): MediaController {
    val app = RuntimeEnvironment.getApplication()
    val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
    val future = MediaController.Builder(app, token).buildAsync()
    idleUntil { future.isDone }
    return future.get()
}

/** Writes a silent 8 kHz 8-bit mono PCM WAV of [seconds] s, which gives the player a duration. */
fun silentWav(seconds: Int): String {
    val size = seconds * 8000
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(size)
    val file = File(RuntimeEnvironment.getApplication().filesDir, "silence.wav")
    file.writeBytes(header.array() + ByteArray(size) { -128 })
    return Uri.fromFile(file).toString()
}

val MainActivity.webView: WebView get() = requireViewById(R.id.webview)
val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("PlayerBridge") as PlayerBridge

/** Runs the main looper until [done] holds, as Android's would run on its own. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** A main-frame GET for [url], as the WebView hands it to its client. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
