/*
 * Resolves a YouTube link's audio stream via YoutubeExtract, turns its title into a file name and
 * saves the stream to public storage, sending percent progress to ytAudioProgress on the main
 * thread; any thrown error yields null.
 */
package app.elnelin.retreatalarm

import app.elnelin.retreatalarm.yt.YoutubeExtract

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun AlarmSettings.resolveYtAudio(yt: String): Pair<String, String?>? = try {
    val res = YoutubeExtract.resolveAudio(yt, ytSmall)
    // Keep letters, digits, space, '_' and '-', then build a short dash-separated file name
    val safe = Regex("[^\\p{L}\\p{N} _-]").replace(res.title, "").trim()
        .replace(' ', '-').take(40)
        .ifBlank { "youtube-audio" }
    // Example: title "Rain & Birds: 1h!" gives "Rain--Birds-1h" plus the stream's suffix.
    val saved = downloadUrlToPublic(
        context, res.streamUrl, "$safe.${res.suffix}", res.mime,
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:102.0) Gecko/20100101 Firefox/102.0",
        onProgress = { p -> scope.launch(Dispatchers.Main) { ytAudioProgress(p) } })
    // The second value may still be null if the save returned no location.
    res.title to saved
} catch (_: Throwable) { null }
