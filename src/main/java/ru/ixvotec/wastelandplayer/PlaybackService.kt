/*
 * Hosts a Media3 ExoPlayer behind a MediaSession so playback runs outside the activity, and keeps
 * the queue and player settings in the "player" shared preferences. onCreate builds the player,
 * restores repeat, shuffle, volume and the saved queue, then creates the session and notification
 * provider and starts a five-second save loop. Player events go to saveSoon, which delays
 * saveState by 400 ms, while timeline changes rewrite the queue JSON at once through saveQueue.
 * saveQueue also releases persisted read grants for content URIs that left the queue. onDestroy
 * cancels pending saves, writes state one last time and releases session and player.
 */
package ru.ixvotec.wastelandplayer

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

class PlaybackService : MediaSessionService() {
    private var player: ExoPlayer? = null
    private var session: MediaSession? = null
    /**
     * Lazy because the service's Context is not attached yet when properties are initialized, so
     * preferences can only be opened from onCreate onward.
     */
    private val prefs by lazy { getSharedPreferences("player", MODE_PRIVATE) }
    private val main = Handler(Looper.getMainLooper())
    private val saveTask = Runnable { saveState() }
    /**
     * Reschedules itself every 5000 ms but writes only while playing; paused state is covered by
     * saveSoon, and onDestroy ends the loop with removeCallbacksAndMessages.
     */
    private val periodicSave = object : Runnable {
        override fun run() {
            if (player?.isPlaying == true) saveState()
            main.postDelayed(this, 5000)
        }
    }

    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(
            mediaItem: MediaItem?,
            reason: Int,
        ) = saveSoon()

        // Only the queue is written here; index and position are left to the other events and the
        // periodic loop.
        override fun onTimelineChanged(timeline: Timeline, reason: Int) = saveQueue()
        override fun onPlaybackStateChanged(state: Int) = saveSoon()
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = saveSoon()
        override fun onRepeatModeChanged(mode: Int) = saveSoon()
        override fun onShuffleModeEnabledChanged(enabled: Boolean) = saveSoon()
        override fun onVolumeChanged(volume: Float) = saveSoon()
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) = saveSoon()
    }

    override fun onCreate() {
        super.onCreate()
        val attributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()
        player = ExoPlayer.Builder(this)
            .setAudioAttributes(attributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build().also {
                it.addListener(listener)
                // Defaults when nothing was saved: repeat all, shuffle off, volume 0.8.
                it.repeatMode = prefs.getInt("repeat", Player.REPEAT_MODE_ALL)
                it.shuffleModeEnabled = prefs.getBoolean("shuffle", false)
                it.volume = prefs.getFloat("volume", .8f)
                restoreQueue(it)
            }
        val sessionActivity = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The non-null assertion holds because player was assigned just above.
        session = MediaSession.Builder(this, player!!)
            .setSessionActivity(sessionActivity)
            .build()
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setChannelName(R.string.playback_channel)
                .build().apply { setSmallIcon(R.drawable.ic_notification) },
        )
        main.post(periodicSave)
    }

    private fun restoreQueue(player: ExoPlayer) {
        try {
            val tracks = JSONArray(prefs.getString("queue", "[]"))
            val items = (0 until min(tracks.length(), 500)).map { index ->
                val track = tracks.getJSONObject(index)
                val uri = track.getString("uri")
                if (!uri.startsWith("content://")) return@map null
                mediaItem(uri, track.optString("title", "Аудиофайл"))
            }.filterNotNull()
            if (items.isEmpty()) return
            // The index is clamped to the restored list: with 3 items and a saved index of 7,
            // playback starts at index 2; a negative position becomes 0.
            player.setMediaItems(
                items,
                prefs.getInt("index", 0).coerceIn(0, items.lastIndex),
                prefs.getLong("position", 0).coerceAtLeast(0),
            )
            player.prepare()
        } catch (_: Exception) {
            prefs.edit().remove("queue").remove("index").remove("position").apply()
        }
    }

    private fun saveQueue() {
        val p = player ?: return
        val tracks = JSONArray()
        for (index in 0 until p.mediaItemCount) {
            val item = p.getMediaItemAt(index)
            tracks.put(
                JSONObject()
                    .put("uri", item.mediaId)
                    .put(
                        "title",
                        item.mediaMetadata.title?.toString() ?: "Аудиофайл",
                    ),
            )
        }
        // The old queue is read before it is overwritten so that removed URIs can be found;
        // unreadable old JSON counts as empty.
        val previous = runCatching {
            JSONArray(prefs.getString("queue", "[]"))
        }.getOrDefault(JSONArray())
        prefs.edit().putString("queue", tracks.toString()).apply()
        val current = buildSet {
            for (index in 0 until tracks.length()) {
                add(tracks.getJSONObject(index).getString("uri"))
            }
        }
        // Each content URI in the old queue but not in the new one has its persisted read grant
        // released; errors from the resolver are ignored.
        for (index in 0 until previous.length()) {
            val item = previous.getJSONObject(index)
            val uri = item.optString("uri")
            if (uri.startsWith("content://") && uri !in current) {
                runCatching {
                    contentResolver.releasePersistableUriPermission(
                        Uri.parse(uri),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
            }
        }
    }

    /**
     * Each event restarts the 400 ms timer, so a burst of events produces one write.
     */
    private fun saveSoon() {
        main.removeCallbacks(saveTask)
        main.postDelayed(saveTask, 400)
    }

    private fun saveState() {
        // A pending delayed save is cancelled because this call already writes everything.
        main.removeCallbacks(saveTask)
        val p = player ?: return
        prefs.edit()
            .putInt("index", p.currentMediaItemIndex.coerceAtLeast(0))
            .putLong("position", p.currentPosition.coerceAtLeast(0))
            .putInt("repeat", p.repeatMode)
            .putBoolean("shuffle", p.shuffleModeEnabled)
            .putFloat("volume", p.volume)
            .apply()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /**
     * Swiping the task away stops the service unless playWhenReady is true, so paused playback
     * does not keep it alive.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val playing = player?.playWhenReady == true
        if (!playing) stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Cancels the save loop and any delayed save before the final explicit save.
        main.removeCallbacksAndMessages(null)
        val currentPlayer = player
        // Runs before player is set to null, since saveState returns early without a player.
        saveState()
        player = null
        session?.release()
        session = null
        currentPlayer?.removeListener(listener)
        currentPlayer?.release()
        super.onDestroy()
    }

    companion object {
        /**
         * The URI doubles as the media ID, which saveQueue stores back as "uri" for the next
         * restore.
         */
        fun mediaItem(uri: String, title: String) = MediaItem.Builder()
            .setUri(uri)
            .setMediaId(uri)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist("Локальный файл")
                    .build(),
            )
            .build()
    }
}
