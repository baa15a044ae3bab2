/*
 * Drives MainActivity's controller through PlayerBridge, as the page would, against a
 * PlaybackService provided by the rule. The lazy launch and activity wait until onStart has
 * connected the controller, and queue fills the player with silent WAVs and waits for a duration,
 * so that seeks and skips work on real media. The tests cover file import through the picker,
 * command handling and clamping, state pushes to the page, a command before connection, the
 * notification permission request, controller release on stop and the launch update message.
 */
package ru.ixvotec.wastelandplayer

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns

import androidx.media3.common.Player

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerControlsTest {
    @get:Rule
    val host = PlaybackServiceRule()

    /**
     * The controller is kept so that one test can stop the activity later.
     */
    private val launch by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { launch.get().also { idleUntil { it.controller != null } } }
    private val webView by lazy { activity.webView }
    private val bridge by lazy { activity.bridge }
    /**
     * Throws if read before the controller is connected or after stop.
     */
    private val player: Player get() = activity.controller!!

    /** Serves a display name for each content URI, as a document provider does. */
    class NamesProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("${uri.lastPathSegment}.mp3")) }
        override fun getType(uri: Uri) = "audio/mpeg"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private fun queue(count: Int) {
        player.setMediaItems(List(count) { PlaybackService.mediaItem(silentWav(10), "Track $it") })
        player.prepare()
        // Waiting for a duration above 0 means the media is prepared, so seek clamping works
        // against the real ten seconds.
        idleUntil { player.duration > 0 }
    }

    @Test
    fun importsPickedFilesIntoQueue() {
        // Registered under the test.audio authority, which the picked URIs below use.
        Robolectric.buildContentProvider(NamesProvider::class.java).create("test.audio")
        bridge.chooseFiles()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals("audio/*", picker.intent.type)
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        val uris = listOf(Uri.parse("content://test.audio/one"), Uri.parse("content://test.audio/two"))
        // Two clip items take the multiple-selection path of onActivityResult.
        val clip = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })

        // The controller is connected, so the import reaches the queue at once and the flag is
        // already cleared.
        assertFalse(activity.importingFiles)
        assertEquals(listOf("one.mp3", "two.mp3"), List(2) { player.getMediaItemAt(it).mediaMetadata.title.toString() })
        assertEquals(uris, activity.contentResolver.persistedUriPermissions.map { it.uri })
    }

    @Test
    fun commandsDriveTheController() {
        queue(3)
        bridge.playTrack(1)
        assertEquals(1, player.currentMediaItemIndex)
        assertTrue(player.playWhenReady)
        bridge.playPause()
        assertFalse(player.playWhenReady)
        bridge.next()
        assertEquals(2, player.currentMediaItemIndex)
        bridge.previous()
        assertEquals(1, player.currentMediaItemIndex)
        bridge.setVolume(0.5)
        bridge.setRepeatMode(Player.REPEAT_MODE_ONE)
        bridge.setShuffle(true)
        assertEquals(0.5f, player.volume)
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        assertTrue(player.shuffleModeEnabled)
        bridge.clearQueue()
        assertEquals(0, player.mediaItemCount)
    }

    @Test
    fun commandRulesClampAndIgnore() {
        queue(2)
        // Out-of-range indices are ignored, so playback stays on the first track.
        bridge.playTrack(5)
        bridge.playTrack(-1)
        assertEquals(0, player.currentMediaItemIndex)
        // 90 s on a 10 s track ends at the duration; NaN is then ignored and leaves the position
        // there.
        bridge.seekTo(90_000.0)
        assertEquals(player.duration, player.currentPosition)
        bridge.seekTo(Double.NaN)
        assertEquals(player.duration, player.currentPosition)
        // previous on the first track, with the position at its end, returns to the start of that
        // same track.
        bridge.previous()
        assertEquals(0, player.currentMediaItemIndex)
        assertEquals(0, player.currentPosition)
        bridge.setVolume(1.5)
        assertEquals(1f, player.volume)
        // 3 is not one of Player's repeat modes; the result is REPEAT_MODE_ALL.
        bridge.setRepeatMode(3)
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
    }

    @Test
    fun stateReachesThePage() {
        queue(1)
        bridge.setShuffle(true)
        // The push happens asynchronously through player events, so the test waits for the
        // evaluated script.
        idleUntil { shadowOf(webView).lastEvaluatedJavascript.contains("\"shuffle\":true") }
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("window.onPlayerState && window.onPlayerState({"))
        // pushState also stores the snapshot as the initial state the page can read.
        assertTrue(JSONObject(bridge.getInitialState()).getBoolean("shuffle"))

        // Tracks already sent for this queue revision are left out of a plain snapshot.
        assertFalse(JSONObject(bridge.snapshot()).has("tracks"))
        // A page load forces the tracks again, even though the queue has not changed.
        shadowOf(webView).webViewClient.onPageFinished(webView, MainActivity.START_URL)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("\"tracks\":[{\"id\":\"0\""))
        player.addMediaItem(PlaybackService.mediaItem(silentWav(1), "Next"))
        // Adding an item raises queueRevision, so the next snapshot carries both tracks.
        assertEquals(2, JSONObject(bridge.snapshot()).getJSONArray("tracks").length())
    }

    @Test
    fun commandBeforeConnectionShowsNotice() {
        // Only create runs, not onStart, so no controller exists and the command must show the
        // notice.
        val early = Robolectric.buildActivity(MainActivity::class.java).create().get()
        early.bridge.playPause()
        assertEquals("Плеер ещё подключается. Попробуйте снова.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationPermissionIsAskedOnce() {
        // A bridge command triggers the one-time permission request.
        bridge.setShuffle(true)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // The second activity shares the saved flag, so it makes no request.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { next.controller != null }
        next.bridge.setShuffle(false)
        assertNull(shadowOf(next).lastRequestedPermission)
    }

    @Test
    fun controllerConnectsOnStartAndIsReleasedOnStop() {
        val controller = activity.controller!!
        assertTrue(controller.isConnected)
        // onStop must disconnect the controller and clear the activity's reference.
        launch.stop()
        assertNull(activity.controller)
        assertFalse(controller.isConnected)
    }

    @Test
    fun launchCheckMessageReachesThePage() {
        // The automatic check started in onCreate must reach both the field and the initial state.
        idleUntil { activity.updateMessage != null }
        assertEquals(activity.updateMessage, JSONObject(bridge.getInitialState()).getString("updateMessage"))
    }
}
