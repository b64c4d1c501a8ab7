/*
 * Resolves a YouTube link through AlarmSettings.resolveYtVideo on the IO dispatcher. If the result
 * carries a URI, that video becomes the selected media, with its name, URI, duration, a
 * full-length range and kind "media", and the link field is cleared.
 */
package app.elnelin.retreatalarm

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun youtubeVideoDownload(
    context: Context, ytUrl: String, scope: CoroutineScope,
    ytBusy: MutableState<String>, copying: MutableState<Boolean>,
    isVideo: MutableState<Boolean>, mediaName: MutableState<String>,
    mediaUri: MutableState<String>, durationSec: MutableIntState,
    useFull: MutableState<Boolean>, startSec: MutableIntState,
    endSec: MutableIntState, kind: MutableState<String>,
    linkUrl: MutableState<String>,
) {
    val r = withContext(Dispatchers.IO) { AlarmSettings(context, scope, ytBusyState = ytBusy).resolveYtVideo(ytUrl) }
    // Both busy indicators are cleared before the result is checked, so they also reset on
    // failure.
    copying.value = false; ytBusy.value = ""
    val uri = r?.second
    if (r != null && uri != null) {
        isVideo.value = true
        mediaName.value = r.first
        mediaUri.value = uri
        durationSec.intValue = readDurationSec(context, Uri.parse(uri))
        useFull.value = true
        // The range end comes from the duration just read; for example, a 95 s video gives start 0
        // and end 95.
        startSec.intValue = 0; endSec.intValue = durationSec.intValue
        kind.value = "media"; linkUrl.value = ""
        Toast.makeText(context, "YouTube-Video geladen: ${r.first}", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "YouTube-Video konnte nicht geladen werden.", Toast.LENGTH_LONG).show()
    }
}
