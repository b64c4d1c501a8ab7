package app.elnelin.retreatalarm

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copies the current track into the Retreat folder off the main thread, then refreshes the track list and jumps to the copy. */
internal suspend fun copyTrack(
    context: Context,
    tr: Tr,
    t: Track,
    copying: MutableState<Boolean>,
    tracks: MutableState<List<Track>>,
    index: MutableIntState,
) {
    val ok = withContext(Dispatchers.IO) { copyIntoRetreatFolder(context, t.uri, t.name) }
    // Cleared before the result is checked, so it resets on both success and failure.
    copying.value = false
    if (ok) {
        tracks.value = retreatFolderTracks(context)
        // Matches by name. If no entry has that name, the index is left as it was.
        val newI = tracks.value.indexOfFirst { it.name == t.name }
        if (newI >= 0) index.intValue = newI
        Toast.makeText(context, tr.copiedToFolder, Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, tr.copyFailed, Toast.LENGTH_LONG).show()
    }
}
