package ru.ixvotec.wastelandplayer

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric: mvn -B test -Dtest=StartExample
 * It does only the host's part and prints what the app loads and serves.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        PlaybackServiceRule().before()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.controller != null }
        val webView = activity.requireViewById<WebView>(R.id.webview)
        val url = shadowOf(webView).lastLoadedUrl
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(url))
        println("Loaded: $url")
        println("Served: ${response?.statusCode} ${response?.mimeType}")
        println("Bridge: ${(shadowOf(webView).getJavascriptInterface("PlayerBridge") as PlayerBridge).getInitialState()}")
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
