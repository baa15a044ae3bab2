/*
 * Checks PlaybackService through real MediaController connections, using the rule's restart to
 * stand for a killed process. The tests cover saving and restoring the queue and player settings,
 * dropping a malformed saved queue, releasing the URI grant of a removed track, stopping on task
 * removal, and the media notification. Each test waits with idleUntil on the "player" preferences
 * or on the shadow service, because saving and foreground changes happen asynchronously.
 */
package ru.ixvotec.wastelandplayer

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.media3.common.Player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    @get:Rule
    val host = PlaybackServiceRule()

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("player", Context.MODE_PRIVATE)
    private val one = "content://test.audio/one"
    private val two = "content://test.audio/two"

    @Test
    fun stateIsRestoredByNewService() {
        val controller = connectController()
        controller.setMediaItems(
            listOf(one, "file:///sdcard/skipped.mp3", two).map { PlaybackService.mediaItem(it, it) },
            2,
            1234,
        )
        controller.repeatMode = Player.REPEAT_MODE_ONE
        controller.shuffleModeEnabled = true
        controller.volume = 0.3f
        // Waits for the queue to be saved before restarting the service, otherwise the new service
        // would find nothing to restore.
        idleUntil { prefs.getString("queue", "")!!.contains("skipped") }
        host.restart()

        val restored = connectController()
        assertEquals(listOf(one, two), List(restored.mediaItemCount) { restored.getMediaItemAt(it).mediaId })
        assertEquals(1, restored.currentMediaItemIndex)
        assertEquals(1234, restored.currentPosition)
        assertEquals(Player.REPEAT_MODE_ONE, restored.repeatMode)
        assertTrue(restored.shuffleModeEnabled)
        assertEquals(0.3f, restored.volume)
    }

    @Test
    fun malformedQueueIsDiscarded() {
        // An entry without a uri must make the new service drop the whole saved queue, together
        // with its index and position.
        prefs.edit().putString("queue", "[{\"title\":\"no uri\"}]").putInt("index", 1).putLong("position", 5).commit()
        host.restart()
        assertEquals(0, connectController().mediaItemCount)
        assertFalse(prefs.contains("queue") || prefs.contains("index") || prefs.contains("position"))
    }

    @Test
    fun removedTrackGivesUpItsGrant() {
        for (uri in listOf(one, two)) {
            // Grants are taken first, so the test can see the removed track's grant go away while
            // the other stays.
            app.contentResolver.takePersistableUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val controller = connectController()
        controller.setMediaItems(listOf(one, two).map { PlaybackService.mediaItem(it, it) })
        idleUntil { prefs.getString("queue", "")!!.contains("two") }
        controller.removeMediaItem(0)
        // Removal is saved asynchronously; the grant is checked only once the saved queue no
        // longer holds the first track.
        idleUntil { !prefs.getString("queue", "")!!.contains("one") }
        assertEquals(listOf(Uri.parse(two)), app.contentResolver.persistedUriPermissions.map { it.uri })
    }

    /** Plays a short WAV until the service shows its media notification in the foreground. */
    private fun playUntilForeground() = shadowOf(host.service.get()).run {
        val controller = connectController()
        controller.setMediaItem(PlaybackService.mediaItem(silentWav(10), "Track"))
        controller.prepare()
        controller.play()
        idleUntil { lastForegroundNotification != null }
        lastForegroundNotification
    }

    @Test
    fun taskRemovalStopsOnlyWhenPlaybackIsNotRequested() {
        // With no playback requested, removing the task stops the service; once playback is
        // running, the same call leaves it running.
        host.service.get().onTaskRemoved(null)
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf)
        host.restart()
        playUntilForeground()
        host.service.get().onTaskRemoved(null)
        assertFalse(shadowOf(host.service.get()).isStoppedBySelf)
    }

    @Test
    fun notificationUsesPlaybackChannelIconAndOpensMainActivity() {
        val notification = playUntilForeground()
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // The channel name is checked through NotificationManager, since the notification carries
        // only the channel id.
        assertEquals("Воспроизведение", manager.getNotificationChannel(notification.channelId).name)
    }
}
