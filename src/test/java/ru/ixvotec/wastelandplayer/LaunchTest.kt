/*
 * Launches MainActivity under Robolectric, with PlaybackService provided by the rule, and checks
 * how the page is loaded and served. One test checks that START_URL is loaded with PlayerBridge
 * attached and that the client serves the bundled index.html; another checks the error panel and
 * retry. The third calls BundlePathHandler directly on a directory in filesDir to check where
 * files come from, which paths it refuses, and which charsets and MIME types it sets.
 */
package ru.ixvotec.wastelandplayer

import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val host = PlaybackServiceRule()
    /**
     * setup runs create, start and resume, so the page load and the client are already in place.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val webView by lazy { activity.webView }
    private val client by lazy { shadowOf(webView).webViewClient }

    @Test
    fun launchLoadsBundledPageWithBridge() {
        assertTrue(shadowOf(webView).getJavascriptInterface("PlayerBridge") is PlayerBridge)
        assertEquals(MainActivity.START_URL, shadowOf(webView).lastLoadedUrl)
        // request() marks the request as main-frame; the served page must reference app.js.
        val page = client.shouldInterceptRequest(webView, request(MainActivity.START_URL))!!
        assertEquals(200, page.statusCode)
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("app.js"))
    }

    @Test
    fun mainFrameErrorShowsPanelAndRetryReloads() {
        val panel = activity.requireViewById<View>(R.id.error_panel)
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        client.onReceivedError(webView, request(MainActivity.START_URL), error)
        assertEquals(View.VISIBLE, panel.visibility)
        activity.requireViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun bundleHandlerPrefersDirectoryRefusesUnsafePathsAndSetsCharsets() {
        val directory = File(RuntimeEnvironment.getApplication().filesDir, "bundle").apply { mkdirs() }
        // Only some of the files are written into the directory, so the handler's fallback can be
        // seen as well.
        for (name in listOf("index.html", "config.json", "styles.css")) File(directory, name).writeText("cached")
        File(directory, "logo.bin").writeBytes(byteArrayOf(1, 2))
        val handler = BundlePathHandler(activity, directory)
        // A file present in the directory wins over the bundled one.
        assertEquals("cached", handler.handle("index.html")!!.data.reader().readText())
        // app.js is absent from the directory, yet it is still served with some content.
        assertTrue(handler.handle("app.js")!!.data.reader().readText().isNotEmpty())
        // Empty, root, parent, double-slash and backslash paths all give null.
        for (path in listOf("", "/", "../index.html", "a//index.html", "a\\index.html")) {
            assertNull(path, handler.handle(path))
        }
        for (name in listOf("index.html", "config.json", "styles.css")) {
            assertEquals("UTF-8", handler.handle(name)!!.encoding)
        }
        // An unknown extension is served as octet-stream with no charset.
        assertEquals("application/octet-stream", handler.handle("logo.bin")!!.mimeType)
        assertNull(handler.handle("logo.bin")!!.encoding)
    }
}
