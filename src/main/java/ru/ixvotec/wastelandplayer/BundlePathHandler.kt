package ru.ixvotec.wastelandplayer

import android.content.Context
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse

import androidx.webkit.WebViewAssetLoader

import java.io.File
import java.io.InputStream
import java.util.Locale

/**
 * Serves app-owned Web UI first and falls back to APK assets via AndroidX.
 */
class BundlePathHandler(
    private val context: Context,
    private val directory: File?,
) : WebViewAssetLoader.PathHandler {
    private val fallback = WebViewAssetLoader.AssetsPathHandler(context)

    override fun handle(path: String): WebResourceResponse? {
        // Empty paths, parent segments, backslashes and doubled slashes are rejected before any
        // file lookup, so no response is returned for them.
        val clean = path.removePrefix("/")
        if (
            clean.isEmpty() ||
            clean.contains("..") ||
            clean.contains("\\") ||
            clean.contains("//")
        ) {
            return null
        }

        directory?.let { root ->
            val file = File(root, clean)
            val canonicalFile = runCatching { file.canonicalPath }.getOrNull() ?: return null
            // Appending the separator stops a sibling directory such as "root-other" from passing
            // the prefix check against "root".
            val canonicalRoot = root.canonicalPath + File.separator
            // Canonical paths also catch symlinks that resolve outside the root. Directories and
            // missing files fall through to the assets.
            if (canonicalFile.startsWith(canonicalRoot) && file.isFile) {
                return response(file.inputStream(), clean)
            }
        }

        // Assets live under www/, so "index.html" is served from "www/index.html". Headers are
        // copied so assets get the same cache and nosniff headers as local files. The asset
        // response has no headers and no status code, so it is answered 200 "OK" like local files.
        val fallbackResponse = fallback.handle("www/$clean") ?: return null
        val headers = fallbackResponse.responseHeaders.orEmpty().toMutableMap().apply {
            put("X-Content-Type-Options", "nosniff")
            put("Cache-Control", "no-cache")
        }
        return WebResourceResponse(
            fallbackResponse.mimeType,
            fallbackResponse.encoding,
            200,
            "OK",
            headers,
            fallbackResponse.data,
        )
    }

    private fun response(stream: InputStream, path: String): WebResourceResponse {
        val extension = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val mime = when (extension) {
            "html" -> "text/html"
            "css" -> "text/css"
            "js" -> "application/javascript"
            "json" -> "application/json"
            "svg" -> "image/svg+xml"
            "txt" -> "text/plain"
            else -> MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension)
                ?: "application/octet-stream"
        }
        // Text-like types are declared UTF-8. Binary types get no charset.
        val encoding = if (
            mime.startsWith("text/") ||
            mime.contains("json") ||
            mime.contains("javascript")
        ) {
            "UTF-8"
        } else {
            null
        }
        return WebResourceResponse(
            mime,
            encoding,
            200,
            "OK",
            mapOf(
                "Cache-Control" to "no-cache",
                "X-Content-Type-Options" to "nosniff",
            ),
            stream,
        )
    }
}
