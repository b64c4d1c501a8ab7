/*
 * Downloads a link's audio off the caller's thread, clears the busy state, and on success selects
 * the saved file as alarm media over its whole length; otherwise only an error toast is shown.
 */
package app.elnelin.retreatalarm

import android.net.Uri
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AlarmSettings.runYoutubeDownload() {
    // The result is back on the caller's context before the fields and toasts are touched.
    val result = withContext(Dispatchers.IO) { resolveYtAudio(ytUrl) }
    copying = false
    ytBusy = ""
    // A null result and a null saved location both count as failure.
    if (result?.second != null) {
        isVideo = false
        mediaName = result.first
        mediaUri = result.second!!
        durationSec = readDurationSec(context, Uri.parse(result.second!!))
        useFull = true; startSec = 0; endSec = durationSec
        kind = "media"; linkUrl = ""
        Toast.makeText(context, "YouTube-Ton geladen: ${result.first}", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "YouTube-Ton konnte nicht geladen werden.", Toast.LENGTH_LONG).show()
    }
}
