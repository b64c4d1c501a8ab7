// Stand-in for YouTube (its player API and stream servers), which can't be had here. It answers
// the InnerTube player request (POST /youtubei/v1/player) that yt.YoutubeExtract makes, from a
// folder of media files: each file is one video, titled by its name without extension, with the id
// youtubeId(title). It can't re-encode, so every stream it lists serves the file's own bytes; the
// itags, codecs and bitrates are YouTube's labels, so that the extractor's choice can be seen.
// Start (after test-compile): see stubs/README.md.
package app.elnelin.retreatalarm.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64

private val MIMES = mapOf(
    "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "aac" to "audio/aac", "ogg" to "audio/ogg",
    "opus" to "audio/ogg", "wav" to "audio/wav", "flac" to "audio/flac",
    "mp4" to "video/mp4", "webm" to "video/webm", "3gp" to "video/3gpp")

/** A title's video id: 11 URL-safe characters like YouTube's (start of the SHA-256 in base64url). */
fun youtubeId(title: String): String = Base64.getUrlEncoder()
    .encodeToString(MessageDigest.getInstance("SHA-256").digest(title.toByteArray())).take(11)

private fun videos(folder: File): Map<String, File> = folder.listFiles().orEmpty()
    .filter { it.isFile && it.extension.lowercase() in MIMES }.associateBy { youtubeId(it.nameWithoutExtension) }

/** Serves [folder] on 127.0.0.1:[port] (0: any free port); the folder is read at each request. */
fun startYoutubeStandIn(folder: File, port: Int): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/youtubei/v1/player") { ex ->
        val body = ex.requestBody.readBytes().decodeToString()
        val id = Regex("\"videoId\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1)
        val f = id?.let { videos(folder)[it] }
        val json = if (id == null || f == null) """{"playabilityStatus":{"status":"ERROR","reason":"Video unavailable"}}"""
            else player(ex, id, f)
        val bytes = json.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    server.createContext("/videoplayback") { ex ->
        val id = ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("id=") }?.substring(3)
        val f = id?.let { videos(folder)[it] }
        if (f == null) {
            ex.sendResponseHeaders(404, -1)
        } else {
            ex.responseHeaders.add("Content-Type", MIMES.getValue(f.extension.lowercase()))
            ex.sendResponseHeaders(200, f.length())
            ex.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } }
        }
        ex.close()
    }
    server.start()
    return server
}

private fun player(ex: HttpExchange, id: String, f: File): String {
    val mime = MIMES.getValue(f.extension.lowercase())
    val video = mime.startsWith("video/")
    val base = "http://${ex.requestHeaders.getFirst("Host")}/videoplayback?id=$id&itag="
    fun fmt(itag: Int, type: String, codecs: String, bitrate: Int) = """{"itag":$itag,"url":"$base$itag",""" +
        """"mimeType":"$type; codecs=\"$codecs\"","bitrate":$bitrate,"contentLength":"${f.length()}"}"""
    val audioMime = "audio/" + mime.substringAfter('/')
    val adaptive = listOf(fmt(140, audioMime, "mp4a.40.2", 130000), fmt(139, audioMime, "mp4a.40.5", 49000)) +
        (if (video) listOf(fmt(137, mime, "avc1.640028", 4000000)) else emptyList())
    val muxed = if (video) listOf(fmt(18, mime, "avc1.42001E, mp4a.40.2", 500000)) else emptyList()
    return """{"playabilityStatus":{"status":"OK"},"videoDetails":{"videoId":"$id","title":""" +
        quote(f.nameWithoutExtension) + """},"streamingData":{"formats":[${muxed.joinToString(",")}],""" +
        """"adaptiveFormats":[${adaptive.joinToString(",")}]}}"""
}

private fun quote(s: String) = s.map { c ->
    when {
        c == '"' || c == '\\' -> "\\$c"
        c < ' ' -> "\\u%04x".format(c.code)
        else -> "$c"
    }
}.joinToString("", "\"", "\"")

/** args: the media folder, the port (default 8090). Prints each file's watch link. */
fun main(args: Array<String>) {
    val folder = File(args[0])
    val server = startYoutubeStandIn(folder, args.getOrElse(1) { "8090" }.toInt())
    println("YouTube stand-in on http://127.0.0.1:${server.address.port} for $folder")
    for ((id, f) in videos(folder)) println("https://www.youtube.com/watch?v=$id  ${f.nameWithoutExtension}")
}
