/*
 * Copies a picked file into local storage on the IO dispatcher, sending progress to copyPercent,
 * and then clears the copying state. On success it rewrites every selection field from the copy:
 * the video flag, name, duration, URI, a full 0-to-duration range, kind and link. On failure it
 * shows a toast and leaves the previous selection unchanged.
 */
package app.elnelin.retreatalarm

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Copy a picked file to local storage and, on success, update all related picked-file state.
internal suspend fun doCopyPicked(
    isVideoSelection: Boolean,
    displayName: String,
    context: Context,
    type: String,
    tr: Tr,
    uri: Uri,
    scope: CoroutineScope,
    copyPercent: MutableIntState,
    copying: MutableState<Boolean>,
    isVideo: MutableState<Boolean>,
    mediaName: MutableState<String>,
    videoDuration: MutableIntState,
    mediaUri: MutableState<String>,
    useFullVideo: MutableState<Boolean>,
    videoStart: MutableIntState,
    videoEnd: MutableIntState,
    itemKind: MutableState<String>,
    linkUrl: MutableState<String>
) {
    val copied = withContext(Dispatchers.IO) {
        context.copyToLocal(uri, displayName) { pct ->
            scope.launch(Dispatchers.Main) { copyPercent.intValue = pct }
        }
    }
    copying.value = false
    copyPercent.intValue = -1
    if (copied != null) {
        isVideo.value = isVideoSelection
        mediaName.value = displayName
        val copiedUri = Uri.parse(copied)
        // The duration is read from the local copy, not the source URI, and it must be set before
        // videoEnd copies it.
        videoDuration.intValue = readDurationSec(context, copiedUri)
        mediaUri.value = copied
        useFullVideo.value = true
        videoStart.intValue = 0
        // For example, if readDurationSec returns 90, the range becomes 0..90 with useFullVideo
        // set to true.
        videoEnd.intValue = videoDuration.intValue
        itemKind.value = detectKind(type, displayName)
        // Clearing linkUrl means the new selection carries no stale link from an earlier choice.
        linkUrl.value = ""
    } else {
        Toast.makeText(context, tr.copyFailed, Toast.LENGTH_LONG).show()
    }
}
