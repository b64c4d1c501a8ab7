/*
 * Copies a picked document into local storage on the IO dispatcher. Back on the caller's
 * dispatcher, it clears the copying flag and then either stores the local URI and name in the
 * given states or shows the copy-failed toast.
 */
package app.elnelin.retreatalarm

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickedMediaCopy(
    name: String, context: Context, tr: Tr, uri: Uri,
    copying: MutableState<Boolean>,
    extraUri: MutableState<String>, extraName: MutableState<String>,
) {
    val local = withContext(Dispatchers.IO) { context.copyToLocal(uri, name) }
    copying.value = false
    if (local != null) {
        extraUri.value = local
        extraName.value = name
    } else {
        Toast.makeText(context, tr.copyFailed, Toast.LENGTH_LONG).show()
    }
}
