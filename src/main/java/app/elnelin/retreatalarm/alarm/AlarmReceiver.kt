package app.elnelin.retreatalarm.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** Fired by AlarmScheduler's alarms: rings the start in AlarmService. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(AlarmScheduler.EXTRA_ID, -1L)
        ContextCompat.startForegroundService(context,
            Intent(context, AlarmService::class.java).putExtra(AlarmScheduler.EXTRA_ID, id))
    }
}
