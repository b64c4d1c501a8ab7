/*
 * Copies a picked media URI into local storage on the IO dispatcher and feeds progress into
 * copyPercent as it goes. Afterwards it resets the copying state. The copy's location goes into
 * mediaUri only when copyToLocal returns one, and a toast reports success or failure.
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

// Copy the media at sourceUri to local storage, then select the copy once it has succeeded.
internal suspend fun copyPickedMedia(
    context: Context,
    tr: Tr,
    sourceUri: String,
    mediaName: MutableState<String>,
    scope: CoroutineScope,
    copyPercent: MutableIntState,
    copying: MutableState<Boolean>,
    mediaUri: MutableState<String>
) {
    val copied = withContext(Dispatchers.IO) {
        val uri = Uri.parse(sourceUri)
        // A blank name falls back to the fixed name "media", so copyToLocal never gets an empty
        // file name.
        val safeName = mediaName.value.ifBlank { "media" }
        context.copyToLocal(uri, safeName) { pct ->
            scope.launch(Dispatchers.Main) { copyPercent.intValue = pct }
        }
    }
    // These resets run before the result check, so a failed copy does not leave copying true or
    // progress showing.
    copying.value = false
    copyPercent.intValue = -1
    if (copied != null) {
        mediaUri.value = copied
        Toast.makeText(context, tr.copiedToFolder, Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, tr.copyFailed, Toast.LENGTH_LONG).show()
    }
}
