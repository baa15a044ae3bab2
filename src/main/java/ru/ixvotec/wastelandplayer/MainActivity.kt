/*
 * Hosts a WebView page that controls playback in PlaybackService through a Media3 MediaController,
 * with PlayerBridge as the JavaScript interface between them. onCreate picks the web bundle from
 * WebBundleUpdater, serves it through WebViewAssetLoader and starts an automatic update check,
 * while onStart and onStop connect and release the controller. Player events, a one-second ticker
 * during playback, page loads, imports and update results all end in pushState, which sends a
 * PlayerBridge snapshot to the page. Files picked in the system picker wait in pendingItems until
 * a controller is connected, then join the queue.
 */
package ru.ixvotec.wastelandplayer

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.webkit.WebViewAssetLoader

import com.google.common.util.concurrent.ListenableFuture

/**
 * Hosts the web UI and the MediaController that PlayerBridge drives.
 */
class MainActivity : Activity() {
    /**
     * Null until the controller future of onStart succeeds, and again after onStop; it is set and
     * cleared only on the main thread.
     */
    var controller: MediaController? = null
        private set
    /**
     * Both stay at these defaults until onCreate copies them from the bundle that WebBundleUpdater
     * selected.
     */
    var webVersion = 1
        private set
    var webSource = "bundled"
        private set
    /**
     * Null until the first update check answers; written only on the main thread by checkUpdates.
     */
    var updateMessage: String? = null
        private set
    /**
     * True from a picker result until addPendingItems runs with a connected controller.
     */
    var importingFiles = false
        private set
    /**
     * Follows the player's error; when the error is cleared, the listener sets it back to null.
     */
    var playbackError: String? = null
        private set

    /**
     * Rises on every timeline change, so PlayerBridge.snapshot sends the tracks only then.
     */
    var queueRevision = 0L
        private set

    private lateinit var updater: WebBundleUpdater
    private lateinit var bridge: PlayerBridge
    private lateinit var webView: WebView
    private lateinit var loading: View
    private lateinit var errorPanel: View
    /**
     * Compared by identity in the connection callback so that a future already released or
     * replaced is ignored.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private val pendingItems = mutableListOf<MediaItem>()
    private val main = Handler(Looper.getMainLooper())

    /** While playing, the page gets a snapshot every second. */
    private val ticker = object : Runnable {
        override fun run() {
            pushState()
            if (controller?.isPlaying == true) main.postDelayed(this, 1000)
        }
    }

    private val listener = object : Player.Listener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            queueRevision++
        }

        override fun onPlayerErrorChanged(error: PlaybackException?) {
            playbackError = error?.message
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Removing first keeps one ticker chain at most, even when playing flips several times
            // within a second.
            main.removeCallbacks(ticker)
            if (isPlaying) main.postDelayed(ticker, 1000)
        }

        // Any batch of player events sends a fresh state to the page, besides the ticker's regular
        // updates.
        override fun onEvents(player: Player, events: Player.Events) = pushState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        updater = WebBundleUpdater(this)
        // The selected bundle must be known before the loader is built, since its directory backs
        // the "/" path handler.
        val selected = updater.selected()
        webVersion = selected.version
        webSource = selected.source
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/", BundlePathHandler(this, selected.directory))
            .build()
        bridge = PlayerBridge(this)
        loading = ActivityCompat.requireViewById(this, R.id.loading)
        errorPanel = ActivityCompat.requireViewById(this, R.id.error_panel)
        webView = ActivityCompat.requireViewById(this, R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(bridge, "PlayerBridge")
        webView.webViewClient = object : WebViewClient() {
            // Every request goes through the asset loader; START_URL uses the loader's default
            // appassets.androidplatform.net host, so index.html is served from the selected
            // bundle.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                loader.shouldInterceptRequest(request.url)

            override fun onPageFinished(view: WebView, url: String) {
                loading.visibility = View.GONE
                // forceQueue makes a freshly loaded page receive the full track list even when
                // queueRevision has not changed.
                pushState(forceQueue = true)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Only a failed page load shows the panel; failed subresources leave the page as
                // it is.
                if (request.isForMainFrame) errorPanel.visibility = View.VISIBLE
            }
        }
        ActivityCompat.requireViewById<View>(this, R.id.retry).setOnClickListener {
            errorPanel.visibility = View.GONE
            webView.reload()
        }
        // Loaded only after the client is set, so that even the first request is intercepted.
        webView.loadUrl(START_URL)
        // Automatic check: tests show it answers without connecting when it last ran within a
        // week.
        checkUpdates(manual = false)
    }

    override fun onStart() {
        super.onStart()
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        controllerFuture = future
        future.addListener({
            // onStop or a later onStart may have released or replaced this future before it
            // completed.
            if (controllerFuture !== future) return@addListener
            // A failed connection leaves controller null, and the state is still pushed so the
            // page sees it.
            controller = runCatching { future.get() }.getOrNull()?.also {
                it.addListener(listener)
                playbackError = it.playerError?.message
                // A new connection counts as a queue change, so the next snapshot carries the
                // tracks of this player.
                queueRevision++
                addPendingItems()
                // onIsPlayingChanged does not fire for a playback already under way, so the ticker
                // is started here.
                if (it.isPlaying) main.postDelayed(ticker, 1000)
            }
            pushState()
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onStop() {
        main.removeCallbacks(ticker)
        controller?.removeListener(listener)
        controller = null
        // Releasing the future also releases the controller it produced; nulling it makes a late
        // callback drop out.
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        super.onStop()
    }

    /** JavaScript calls arrive on another thread; the block always runs on the main thread. */
    fun runPlayer(block: () -> Unit) = runOnUiThread(block)

    fun notice(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    fun launchFilePicker() {
        // ACTION_OPEN_DOCUMENT returns document URIs whose read grant can be persisted, so tracks
        // stay readable after restarts.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("audio/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, PICK_FILES)
    }

    /**
     * The picker's result can come before the controller has reconnected in onStart, so the
     * picked tracks wait in pendingItems until a controller takes them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_FILES || resultCode != RESULT_OK || data == null) return
        val clip = data.clipData
        // A multiple selection arrives in clipData, a single one in data.
        val uris = if (clip != null) {
            (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        } else {
            listOfNotNull(data.data)
        }
        importingFiles = true
        for (uri in uris) {
            // A grant that cannot be persisted does not stop the import; the track is still
            // queued.
            runCatching {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            pendingItems += PlaybackService.mediaItem(uri.toString(), displayName(uri) ?: "Аудиофайл")
        }
        addPendingItems()
        pushState()
    }

    private fun addPendingItems() {
        // Without a controller the items and importingFiles stay as they are, until onStart calls
        // this again.
        val player = controller ?: return
        // toList passes a copy, since the list is cleared right after.
        if (pendingItems.isNotEmpty()) player.addMediaItems(pendingItems.toList())
        pendingItems.clear()
        importingFiles = false
    }

    /**
     * Any failure, a missing row or a provider without a display name gives null, and the caller
     * falls back to a fixed title.
     */
    private fun displayName(uri: Uri): String? = runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull()

    /**
     * Only on Android 13 and later, where POST_NOTIFICATIONS is a runtime permission.
     */
    fun requestNotificationPermissionOnce() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val prefs = getSharedPreferences("app", MODE_PRIVATE)
        if (prefs.getBoolean("notificationPermissionAsked", false)) return
        // The flag is saved before the request, so the dialog is shown at most once, whether it is
        // granted, denied or dismissed.
        prefs.edit().putBoolean("notificationPermissionAsked", true).apply()
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), ASK_NOTIFICATIONS)
        }
    }

    /** The network check runs on a background thread; its message reaches the page. */
    fun checkUpdates(manual: Boolean) {
        Thread {
            val result = updater.check(manual)
            // Posted to the main thread, so the field and the WebView are touched there only.
            runPlayer {
                updateMessage = result.message
                pushState()
            }
        }.start()
    }

    private fun pushState(forceQueue: Boolean = false) {
        val json = bridge.snapshot(forceQueue)
        // Kept as the initial state so the page can read the latest snapshot even before it
        // defines its handler.
        bridge.updateInitialState(json)
        // The guard skips the call until the page has defined window.onPlayerState.
        webView.evaluateJavascript("window.onPlayerState && window.onPlayerState($json)", null)
    }

    companion object {
        const val START_URL = "https://appassets.androidplatform.net/index.html"
        /**
         * Request codes that tell this activity's picker result and permission request apart.
         */
        private const val PICK_FILES = 1
        private const val ASK_NOTIFICATIONS = 2
    }
}
