package ru.ixvotec.wastelandplayer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric: mvn -B test -Dtest=StartExample
 * It does only the host's part and prints what the app loads and serves, once the controller is
 * connected and the launch's update check has answered.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        PlaybackServiceRule().before()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.controller != null && activity.updateMessage != null }
        val url = shadowOf(activity.webView).lastLoadedUrl
        val response = shadowOf(activity.webView).webViewClient.shouldInterceptRequest(activity.webView, request(url))
        println("Loaded: $url")
        println("Served: ${response?.statusCode} ${response?.mimeType}")
        println("Bridge: ${activity.bridge.getInitialState()}")
    }
}
