/*
 * Keeps a downloadable copy of the web interface under app storage and chooses which copy to load,
 * either the newest verified download or the copy in the APK assets. check() fetches a remote
 * manifest and downloads each listed file through readLimited(), verifying its size and SHA-256.
 * The files land in a staging folder that is renamed into place only after every file passes.
 * Activation is recorded in SharedPreferences, and selected() reads that record back and checks
 * it.
 */
package ru.ixvotec.wastelandplayer

import android.content.Context
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

class WebBundleUpdater(private val context: Context) {
    data class Entry(val path: String, val size: Long, val sha256: String)
    data class Manifest(val version: Int, val entries: List<Entry>)
    data class Selected(val directory: File?, val version: Int, val source: String)
    data class Result(val ok: Boolean, val message: String)

    private val prefs = context.getSharedPreferences("web_bundle", Context.MODE_PRIVATE)
    private val root = File(context.filesDir, "web_bundles")
    /**
     * Bundle in use when this instance was created; the cleanup in check() never deletes it, even
     * after a newer bundle is activated.
     */
    private val pinnedPath = selected().directory?.canonicalPath

    /**
     * Returns the cached bundle only if it is inside root, holds both index.html and
     * manifest.json, and is not older than the assets copy; otherwise it clears the stored record
     * and falls back to the bundled version.
     */
    fun selected(): Selected {
        val path = prefs.getString("activePath", null)
        val version = prefs.getInt("activeVersion", 1)
        if (path != null) {
            val directory = File(path)
            // A cached version 3 with assets at version 4 fails here, so updating the APK replaces
            // an older download.
            val valid = version >= bundledVersion() && isInRoot(directory) &&
                File(directory, "index.html").isFile && File(directory, "manifest.json").isFile
            if (valid) return Selected(directory, version, "cache")
            prefs.edit().remove("activePath").remove("activeVersion").apply()
        }
        return Selected(null, bundledVersion(), "bundled")
    }

    /**
     * Any missing asset or malformed JSON gives version 1.
     */
    private fun bundledVersion(): Int = runCatching {
        context.assets.open("www/manifest.json").bufferedReader().use {
            JSONObject(it.readText()).getInt("version")
        }
    }.getOrDefault(1)

    fun check(manual: Boolean): Result {
        val now = System.currentTimeMillis()
        val last = prefs.getLong("lastAttempt", 0L)
        // Automatic checks run at most once a week. A stored time of 0 (never tried) or a time
        // later than now (clock moved back) falls outside 1..now, so the check runs anyway.
        if (!manual && last in 1..now && now - last < WEEK_MS) {
            return Result(true, "Сохранённый интерфейс актуален. Автопроверка — раз в неделю.")
        }
        // The attempt time is saved before any network work with commit(), which waits for the
        // write. A failing download therefore still counts toward the weekly limit.
        if (!prefs.edit().putLong("lastAttempt", now).commit()) {
            return Result(false, "Не удалось сохранить время проверки.")
        }

        var connection: HttpsURLConnection? = null
        var staging: File? = null
        return try {
            connection = open("manifest.json")
            // Returning here still runs the finally block, which disconnects.
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) return Result(false, "Сервер обновлений недоступен. Работает сохранённый интерфейс.")
            val manifestBytes = readLimited(connection, 128 * 1024)

            val current = selected().version
            val next = parseManifest(manifestBytes.toString(Charsets.UTF_8), 0)
            // Comparing against both versions means a server version of 5 is ignored when the
            // cache holds 5 or the assets hold 6.
            if (next.version <= maxOf(current, bundledVersion())) {
                return Result(true, "Актуальный веб-интерфейс $current. Обновление не требуется.")
            }
            prefs.edit().putInt("serverVersion", next.version).apply()

            // Files are downloaded into a staging directory and only renamed into place once all are verified
            root.mkdirs()
            val directory = File(root, ".staging-${UUID.randomUUID()}")
            staging = directory
            // require throws IllegalArgumentException, which the catch below turns into a failed
            // Result and uses to delete the staging folder.
            require(directory.mkdir()) { "Staging directory" }
            for (entry in next.entries) {
                if (Thread.currentThread().isInterrupted) throw InterruptedException()
                // The path is checked here before open() uses it, so no file is written outside
                // staging.
                val output = safeChild(directory, entry.path)
                output.parentFile?.mkdirs()
                val download = open(entry.path)
                try {
                    if (download.responseCode != HttpsURLConnection.HTTP_OK) throw IllegalArgumentException("HTTP ${download.responseCode}")
                    val bytes = readLimited(download, entry.size)
                    // readLimited caps the read at entry.size but allows fewer bytes, so this line
                    // is what rejects a short file.
                    if (bytes.size.toLong() != entry.size) throw IllegalArgumentException("Size mismatch")
                    if (sha256(bytes) != entry.sha256) throw IllegalArgumentException("Hash mismatch")
                    output.writeBytes(bytes)
                } finally {
                    download.disconnect()
                }
            }

            File(directory, "manifest.json").writeBytes(manifestBytes)
            val final = File(root, "${next.version}-${UUID.randomUUID()}")
            // Both folders sit directly under root, so the bundle appears under its final name
            // only once it is complete.
            if (!directory.renameTo(final)) throw IllegalArgumentException("Atomic rename failed")
            val previous = prefs.getString("activePath", null)
            // commit() reports failure synchronously. If it fails, the new folder is removed and
            // the previous activePath stays untouched.
            val committed = prefs.edit()
                .putString("activePath", final.absolutePath)
                .putInt("activeVersion", next.version)
                .commit()
            if (!committed) {
                final.deleteRecursively()
                return Result(false, "Обновление скачано, но не активировано. Рабочая версия сохранена.")
            }
            // Keep only the bundle in use by this process, the previously active one and the new one
            root.listFiles()?.filter { item ->
                item.canonicalPath != pinnedPath && item.absolutePath != previous && item.absolutePath != final.absolutePath
            }?.forEach { it.deleteRecursively() }
            Result(true, "Веб-интерфейс ${next.version} сохранён и проверен. Полностью закройте и снова откройте приложение для применения.")
        } catch (e: Exception) {
            staging?.deleteRecursively()
            Result(false, "Обновление не загружено. Сохранённый плеер продолжает работать; повторим позже.")
        } catch (e: Throwable) {
            staging?.deleteRecursively()
            throw e
        } finally {
            connection?.disconnect()
        }
    }

    private fun open(path: String): HttpsURLConnection {
        val url = URI("$ORIGIN/$path")
        // Rejects any URL whose host, port, credentials, query or fragment differ from the fixed
        // origin.
        require(url.scheme == "https" && url.host == HOST && url.userInfo == null && url.port == -1 && url.query == null && url.fragment == null) { "Untrusted origin" }
        return (url.toURL().openConnection() as HttpsURLConnection).apply {
            // With redirects off, a 3xx response shows up as a non-200 code and is rejected.
            instanceFollowRedirects = false
            connectTimeout = 8_000
            readTimeout = 12_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json, text/plain, */*")
            setRequestProperty("X-P101-Bridge", BRIDGE_VERSION.toString())
            useCaches = false
        }
    }

    private fun readLimited(connection: HttpsURLConnection, limit: Long): ByteArray {
        require(limit in 1..MAX_FILE_BYTES)
        // An unknown length is reported as -1 and passes this test. The byte count in the loop
        // below still enforces the limit.
        if (connection.contentLengthLong > limit) throw IllegalArgumentException("Too large")
        connection.inputStream.use { input ->
            val output = ByteArrayOutputStream(minOf(limit, 64 * 1024).toInt())
            val buffer = ByteArray(8192)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // With limit 100, a buffer already holding 96 bytes plus a read of 8 gives 104, so
                // the read stops with an error.
                if (output.size() + count > limit) throw IllegalArgumentException("Stream too large")
                output.write(buffer, 0, count)
            }
            return output.toByteArray()
        }
    }

    private fun safeChild(directory: File, path: String): File {
        require(Regex("[A-Za-z0-9._-]+(/[A-Za-z0-9._-]+)*").matches(path))
        require(!path.startsWith("/") && !path.contains("//"))
        require(path.split('/').all { it != "." && it != ".." && it.isNotEmpty() })
        val child = File(directory, path)
        // Comparing canonical paths with a trailing separator also rejects a sibling such as
        // "stagingX" that merely shares the prefix.
        require(child.canonicalPath.startsWith(directory.canonicalPath + File.separator))
        return child
    }

    /**
     * canonicalPath can throw IOException; that case counts as outside root.
     */
    private fun isInRoot(file: File): Boolean = runCatching {
        file.canonicalPath.startsWith(root.canonicalPath + File.separator)
    }.getOrDefault(false)

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        const val ORIGIN = "https://bundles.example"
        const val HOST = "bundles.example"
        const val BRIDGE_VERSION = 1
        const val WEEK_MS = 7L * 24 * 60 * 60 * 1000
        const val MAX_FILE_BYTES = 4L * 1024 * 1024

        /**
         * Any failed rule throws IllegalArgumentException, and a missing or mistyped field throws
         * JSONException. The whole manifest is refused in either case.
         */
        fun parseManifest(text: String, currentVersion: Int): Manifest {
            val json = JSONObject(text)
            require(json.getInt("schemaVersion") == 1)
            // The app's BRIDGE_VERSION must lie within the manifest's declared min..max range.
            require(json.getInt("minBridgeVersion") <= BRIDGE_VERSION)
            require(json.getInt("maxBridgeVersion") >= BRIDGE_VERSION)
            val version = json.getInt("version")
            require(version > currentVersion)
            require(json.getString("entry") == "index.html")
            val array = json.getJSONArray("files")
            require(array.length() in 1..100)
            val entries = mutableListOf<Entry>()
            var total = 0L
            val paths = mutableSetOf<String>()
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val path = item.getString("path")
                require(Regex("[A-Za-z0-9._-]+(/[A-Za-z0-9._-]+)*").matches(path))
                require(path.split('/').all { it != "." && it != ".." && it.isNotEmpty() } && !path.contains("//"))
                // add() returns false for a path already seen, so duplicate paths are rejected.
                require(paths.add(path))
                val size = item.getLong("size")
                require(size in 1..MAX_FILE_BYTES)
                total += size
                // Each file is at most 4 MiB and the total is at most 12 MiB, so three
                // maximum-size files fit exactly and one more byte fails.
                require(total <= 12L * 1024 * 1024)
                val hash = item.getString("sha256")
                require(Regex("[0-9a-f]{64}").matches(hash))
                entries += Entry(path, size, hash)
            }
            // The bundle must include these four files, index.html among them, which selected()
            // requires.
            require(paths.containsAll(listOf("index.html", "app.js", "styles.css", "config.json")))
            return Manifest(version, entries)
        }
    }
}
