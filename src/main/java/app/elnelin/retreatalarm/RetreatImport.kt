/*
 * Imports retreat data from a URL, showing download progress in importStatus. On success it
 * reloads the global-off flag and the day list from AlarmStore and reschedules all alarms.
 */
package app.elnelin.retreatalarm

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.elnelin.retreatalarm.alarm.AlarmScheduler
import app.elnelin.retreatalarm.data.AlarmStore
import app.elnelin.retreatalarm.data.RetreatDay

internal suspend fun runRetreatImport(
    context: Context, url: String, tr: Tr,
    importStatus: MutableState<String>, globalOff: MutableState<Boolean>,
    importing: MutableState<Boolean>, days: SnapshotStateList<RetreatDay>,
) {
    val ok = importRetreatFromUrl(context, url) { t, d ->
        importStatus.value = tr.downloading(t, d)
    }
    if (ok) {
        globalOff.value = AlarmStore.isGlobalOff(context)
        // The same SnapshotStateList is cleared and refilled, so composables holding it see the
        // new days.
        days.clear(); days.addAll(AlarmStore.loadDays(context))
        AlarmScheduler.rescheduleAll(context)
    }
    // The busy flag and status text are reset whether or not the import worked, before the result
    // toast.
    importing.value = false; importStatus.value = ""
    Toast.makeText(context, if (ok) tr.importDone else tr.importFailed, Toast.LENGTH_LONG).show()
}
