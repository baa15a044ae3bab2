/*
 * Runs WebBundleUpdater against a local BundleServer that serves a copy of the bundled web files
 * with index.html replaced. The tests check that an update saved through the bridge is served by
 * the next launch, that a file whose hash does not match leaves the bundled interface selected
 * without leftover staging directories, how often the automatic check runs, and that parseManifest
 * rejects unsafe or incomplete manifests. The server computes its manifest when it starts, so
 * later edits to the folder no longer match it.
 */
package ru.ixvotec.wastelandplayer

import android.content.Context

import java.io.File

import stubs.BundleServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebBundleUpdateTest {
    @get:Rule
    val host = PlaybackServiceRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The changed index.html makes it possible to tell the served version 2 from the bundled page.
     */
    private val folder = File(app.cacheDir, "server").apply {
        File("src/main/assets/www").copyRecursively(this)
        File(this, "index.html").writeText("<p>Веб-интерфейс 2</p>")
    }
    private var server: BundleServer? = null

    /**
     * The server binds its port as soon as it is created, so each test may create only one.
     */
    private fun serve(version: Int) {
        server = BundleServer(folder.toPath(), version)
    }

    @After
    fun stopServer() {
        server?.close()
    }

    private fun launch(): MainActivity {
        // The launch's own automatic check is kept within the week, so it does not connect.
        app.getSharedPreferences("web_bundle", Context.MODE_PRIVATE).edit()
            .putLong("lastAttempt", System.currentTimeMillis()).commit()
        // Waiting for the answer keeps that skipped check from overwriting updateMessage during
        // the test.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
            idleUntil { activity.updateMessage != null }
        }
    }

    @Test
    fun updateFromPageIsServedByNextLaunch() {
        serve(2)
        val first = launch()
        first.bridge.checkUpdates()
        // The check runs on a background thread; only a message about the saved version 2 ends the
        // wait.
        idleUntil { first.updateMessage!!.startsWith("Веб-интерфейс 2 сохранён") }

        val next = launch()
        // The next launch picks the saved bundle, so it reports version 2 from the cache and
        // serves the new index.html.
        assertEquals(2, next.webVersion)
        assertEquals("cache", next.webSource)
        val page = shadowOf(next.webView).webViewClient.shouldInterceptRequest(next.webView, request(MainActivity.START_URL))!!
        assertEquals("<p>Веб-интерфейс 2</p>", page.data.reader().readText())
    }

    @Test
    fun fileNotMatchingItsHashKeepsWorkingInterface() {
        serve(2)
        // Changed after the server computed its manifest, so this file's sha256 no longer matches.
        File(folder, "styles.css").apply { writeText(readText().uppercase()) }
        val result = WebBundleUpdater(app).check(manual = true)
        assertFalse(result.ok)
        assertTrue(result.message.startsWith("Обновление не загружено"))
        assertEquals("bundled", WebBundleUpdater(app).selected().source)
        assertTrue(File(app.filesDir, "web_bundles").list()!!.none { it.startsWith(".staging") })
    }

    @Test
    fun automaticCheckWaitsAWeekAndSameVersionNeedsNoUpdate() {
        serve(1)
        val updater = WebBundleUpdater(app)
        // The first automatic check runs and finds the same version; a second one within a week is
        // refused; a manual check always runs.
        assertEquals("Актуальный веб-интерфейс 1. Обновление не требуется.", updater.check(manual = false).message)
        assertTrue(updater.check(manual = false).message.contains("раз в неделю"))
        assertEquals("Актуальный веб-интерфейс 1. Обновление не требуется.", updater.check(manual = true).message)
    }

    @Test
    fun manifestRefusesUnsafeOrIncompleteBundles() {
        val files = listOf("index.html", "app.js", "styles.css", "config.json")
        fun manifest(paths: List<String>, bridge: Int = 1) = """{"schemaVersion":1,"minBridgeVersion":$bridge,
            "maxBridgeVersion":$bridge,"entry":"index.html","version":2,"files":[${paths.joinToString(",") {
            """{"path":"$it","size":1,"sha256":"${"0".repeat(64)}"}"""
        }}]}"""
        // A complete manifest yields one entry per file.
        assertEquals(4, WebBundleUpdater.parseManifest(manifest(files), 1).entries.size)
        // A path escaping the folder, a list missing index.html (the entry) and a bridge range
        // that excludes 1 each throw.
        for (text in listOf(manifest(files + "../escape.js"), manifest(files.drop(1)), manifest(files, bridge = 2))) {
            assertThrows(IllegalArgumentException::class.java) { WebBundleUpdater.parseManifest(text, 1) }
        }
    }
}
