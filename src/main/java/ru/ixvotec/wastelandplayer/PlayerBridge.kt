/*
 * Exposes player controls and state to the page's JavaScript. Each callable control hands its work
 * to host.runPlayer, and player commands also go through playerCommand, which takes
 * host.controller, shows a notice when it is null and otherwise asks for the notification
 * permission once before running. snapshot builds the JSON state for the page and adds the track
 * list only when forced or when the host's queueRevision differs from the last one sent.
 * getInitialState returns whatever updateInitialState last stored, starting from a disconnected
 * state.
 */
package ru.ixvotec.wastelandplayer

import android.webkit.JavascriptInterface

import androidx.media3.common.Player

import org.json.JSONArray
import org.json.JSONObject

/**
 * Narrow JavaScript API. Every action is passed to the host's runPlayer
 * before Media3 is touched.
 */
class PlayerBridge(
    private val host: MainActivity,
) {
    /**
     * Volatile so a value written by updateInitialState is seen by getInitialState, which WebView
     * calls on its own background thread.
     */
    @Volatile
    private var initialState: String =
        "{\"native\":true,\"connected\":false}"

    /**
     * Revision of the last track list sent; starting at -1 makes the first snapshot include tracks
     * unless the host revision is also -1.
     */
    private var sentRevision = -1L

    fun updateInitialState(json: String) {
        initialState = json
    }

    @JavascriptInterface
    fun getInitialState(): String = initialState

    @JavascriptInterface
    fun chooseFiles() {
        host.runPlayer { host.launchFilePicker() }
    }

    @JavascriptInterface
    fun playPause() =
        playerCommand { player ->
            if (player.playWhenReady) {
                player.pause()
            } else {
                // After the queue has ended, play restarts from the current item's default
                // position, and an idle player, for example after stop, is prepared first.
                if (player.playbackState == Player.STATE_ENDED) {
                    player.seekToDefaultPosition()
                }
                if (player.playbackState == Player.STATE_IDLE) player.prepare()
                player.play()
            }
        }

    @JavascriptInterface
    fun playTrack(index: Int) = playerCommand { player ->
        if (index < 0 || index >= player.mediaItemCount) return@playerCommand
        player.seekToDefaultPosition(index)
        player.play()
    }

    @JavascriptInterface
    fun next() = playerCommand {
        it.seekToNext()
        it.play()
    }

    @JavascriptInterface
    fun previous() = playerCommand {
        // More than 3 seconds into a track, previous restarts it; otherwise it moves to the
        // previous item.
        if (it.currentPosition > 3_000) {
            it.seekTo(0)
        } else {
            it.seekToPrevious()
        }
        it.play()
    }

    @JavascriptInterface
    fun seekTo(milliseconds: Double) = playerCommand {
        if (!milliseconds.isFinite()) return@playerCommand
        val duration = it.duration
        // Clamped to 0..duration: seekTo(-50.0) goes to 0 and 900000.0 on a 180000 ms track goes
        // to 180000; when duration is unknown and not positive, only the lower bound applies.
        it.seekTo(milliseconds.toLong().coerceIn(0, duration.takeIf { value -> value > 0 } ?: Long.MAX_VALUE))
    }

    @JavascriptInterface
    fun setVolume(value: Double) = playerCommand {
        if (!value.isFinite()) return@playerCommand
        // Out-of-range volumes are clamped, so 1.7 becomes 1.0 and -0.2 becomes 0.0.
        it.volume = value.toFloat().coerceIn(0f, 1f)
    }

    @JavascriptInterface
    fun setRepeatMode(mode: Int) = playerCommand {
        // Values outside the three Player repeat modes are ignored.
        if (mode in Player.REPEAT_MODE_OFF..Player.REPEAT_MODE_ALL) it.repeatMode = mode
    }

    @JavascriptInterface
    fun setShuffle(enabled: Boolean) = playerCommand {
        it.shuffleModeEnabled = enabled
    }

    @JavascriptInterface
    fun clearQueue() = playerCommand {
        it.stop()
        it.clearMediaItems()
    }

    @JavascriptInterface
    fun checkUpdates() {
        host.runPlayer { host.checkUpdates(manual = true) }
    }

    private fun playerCommand(block: (Player) -> Unit) {
        host.runPlayer {
            val player = host.controller
            if (player == null) {
                host.notice("Плеер ещё подключается. Попробуйте снова.")
            } else {
                // Asks for the notification permission once before the first command.
                host.requestNotificationPermissionOnce()
                block(player)
            }
        }
    }

    fun snapshot(forceQueue: Boolean = false): String {
        val player = host.controller
        val root = JSONObject()
            .put("native", true)
            .put("connected", player != null)
            .put("nativeVersion", "0.1.0-prototype")
            .put("webVersion", host.webVersion)
            .put("webSource", host.webSource)
            .put("updateMessage", host.updateMessage)
            .put("importing", host.importingFiles)
            .put("error", host.playbackError)
        // Without a controller, only connection and host fields are sent.
        if (player == null) return root.toString()

        root
            .put("currentIndex", player.currentMediaItemIndex)
            .put("positionMs", player.currentPosition.coerceAtLeast(0))
            .put(
                "durationMs",
                player.duration.takeIf { it > 0 } ?: 0L,
            )
            .put("playing", player.isPlaying)
            .put("buffering", player.playWhenReady && player.playbackState == Player.STATE_BUFFERING)
            .put("repeatMode", player.repeatMode)
            .put("shuffle", player.shuffleModeEnabled)
            .put("volume", player.volume)
            .put("revision", host.queueRevision)

        // With host revision 4 and sentRevision 4 the tracks key is omitted and the page keeps its
        // list; track ids are queue positions, so they change when items move.
        if (forceQueue || sentRevision != host.queueRevision) {
            val tracks = JSONArray()
            for (index in 0 until player.mediaItemCount) {
                val item = player.getMediaItemAt(index)
                tracks.put(
                    JSONObject()
                        .put("id", index.toString())
                        .put(
                            "title",
                            item.mediaMetadata.title?.toString() ?: "Аудиофайл",
                        ),
                )
            }
            root.put("tracks", tracks)
            sentRevision = host.queueRevision
        }
        return root.toString()
    }
}
