package app.elnelin.retreatalarm

import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import app.elnelin.retreatalarm.data.AlarmStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** Die mitgelieferten Töne (res/raw) und ihre Dateinamen im Retreat-Ordner. */
private val STARTER_TONES = listOf("Gong.wav" to R.raw.gong, "Bell.wav" to R.raw.bell, "Chime.wav" to R.raw.chime)

/**
 * Writes input as name into Download/Retreat Alarm Clock/, as copyIntoRetreatFolder does, and
 * reports each new percent of total (none when total is unknown). Returns the new file's uri
 * string, or null on failure.
 */
private fun writeToRetreatFolder(
    context: Context, input: InputStream, name: String, mime: String?, total: Long, onProgress: (Int) -> Unit,
): String? {
    val display = name.substringAfterLast('/').ifBlank { "media" }
    var last = -1
    val copy = { out: java.io.OutputStream ->
        val buf = ByteArray(64 * 1024)
        var done = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            done += n
            val pct = if (total > 0) (done * 100 / total).toInt().coerceAtMost(100) else -1
            if (pct > last) { last = pct; onProgress(pct) }
        }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val v = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, display)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Retreat Alarm Clock")
            if (!mime.isNullOrBlank()) put(MediaStore.Downloads.MIME_TYPE, mime)
        }
        val out = runCatching { context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v) }.getOrNull()
            ?: return null
        // A half-written file is removed again, so it never shows up among the tracks.
        return runCatching { context.contentResolver.openOutputStream(out)!!.use(copy); out.toString() }
            .onFailure { runCatching { context.contentResolver.delete(out, null, null) } }.getOrNull()
    }
    return runCatching {
        @Suppress("DEPRECATION")
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Retreat Alarm Clock")
        dir.mkdirs()
        val f = File(dir, display)
        f.outputStream().use(copy)
        Uri.fromFile(f).toString()
    }.getOrNull()
}

/** Kopiert das gewählte Dokument in den Retreat-Ordner; gibt die URI der Kopie zurück oder null. */
internal fun Context.copyToLocal(uri: Uri, name: String, onProgress: (Int) -> Unit = {}): String? = runCatching {
    // The percent base: the document's SIZE column (documents, MediaStore), else the descriptor's
    // length (a plain file).
    val size = contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
        if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
    }
    contentResolver.openAssetFileDescriptor(uri, "r")?.let { afd ->
        afd.createInputStream().use {
            writeToRetreatFolder(this, it, name, contentResolver.getType(uri), size ?: afd.length, onProgress)
        }
    }
}.getOrNull()

/** Länge der Medien in ganzen Sekunden (abgerundet); 0, wenn unbekannt. */
internal fun readDurationSec(context: Context, uri: Uri): Int {
    val r = MediaMetadataRetriever()
    return try {
        r.setDataSource(context, uri)
        ((r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000).toInt()
    } catch (e: Exception) {
        0
    } finally {
        runCatching { r.release() }
    }
}

/** Art des Starts für eine gewählte Datei: "image", "text" oder "media"; ohne brauchbaren MIME-Typ zählt die Endung. */
internal fun detectKind(mimeType: String, displayName: String): String {
    val ext = displayName.substringAfterLast('.', "").lowercase()
    return when {
        mimeType.startsWith("image/") || ext in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic") -> "image"
        mimeType.startsWith("text/") || ext in setOf("txt", "md") -> "text"
        else -> "media"
    }
}

/** GET with that User-Agent; read gets the connection of a 2xx answer, anything else gives null. */
private fun <T> httpGet(url: String, userAgent: String, read: (HttpURLConnection) -> T?): T? = runCatching {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("User-Agent", userAgent)
        if (conn.responseCode in 200..299) read(conn) else null
    } finally {
        conn.disconnect()
    }
}.getOrNull()

/** Lädt url als fileName in den Retreat-Ordner; gibt die URI der Datei zurück oder null. */
internal fun downloadUrlToPublic(
    context: Context, url: String, fileName: String, mime: String, userAgent: String,
    onProgress: (Int) -> Unit,
): String? = httpGet(url, userAgent) { conn ->
    conn.inputStream.use { writeToRetreatFolder(context, it, fileName, mime, conn.contentLengthLong, onProgress) }
}

/** Kopiert die mitgelieferten Töne in den Retreat-Ordner, jeden nur, solange er dort fehlt. */
internal fun copyStarterTones(context: Context) {
    val have = retreatFolderTracks(context).map { it.name }.toSet()
    for ((name, res) in STARTER_TONES) {
        if (name in have) continue
        context.resources.openRawResource(res).use { writeToRetreatFolder(context, it, name, "audio/x-wav", -1, {}) }
    }
}

/**
 * Lädt ein Programm (Format von AlarmStore.exportJson) von url, lädt die mediaUrl jedes Starts in
 * den Retreat-Ordner und importiert es mit den lokalen Dateien als mediaUri. Schlägt das Programm
 * oder ein Download fehl, bleibt das Programm unverändert und das Ergebnis ist false.
 * onProgress(n, total) runs on the main thread before file n is downloaded.
 */
internal suspend fun importRetreatFromUrl(context: Context, url: String, onProgress: (Int, Int) -> Unit): Boolean =
    withContext(Dispatchers.IO) {
        val ua = "RetreatAlarmClock"
        try {
            val root = JSONObject(httpGet(url, ua) { c -> c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) } }
                ?: return@withContext false)
            val days = root.optJSONArray("days")
            val starts = (0 until (days?.length() ?: 0)).flatMap { d ->
                val entries = days!!.getJSONObject(d).optJSONArray("entries")
                (0 until (entries?.length() ?: 0)).map { entries!!.getJSONObject(it) }
            }.filter { it.optString("mediaUrl").isNotBlank() }
            starts.forEachIndexed { i, e ->
                withContext(Dispatchers.Main) { onProgress(i + 1, starts.size) }
                val mediaUrl = e.getString("mediaUrl")
                val name = e.optString("mediaName").ifBlank { Uri.parse(mediaUrl).lastPathSegment ?: "media" }
                e.put("mediaName", name).put("mediaUri", downloadUrlToPublic(context, mediaUrl, name, "", ua) {} ?: return@withContext false)
            }
            AlarmStore.importPlan(context, root.toString())
        } catch (e: JSONException) {
            false
        }
    }
