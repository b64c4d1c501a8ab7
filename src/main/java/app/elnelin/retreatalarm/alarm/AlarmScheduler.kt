package app.elnelin.retreatalarm.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import app.elnelin.retreatalarm.MainActivity
import app.elnelin.retreatalarm.data.AlarmItem
import app.elnelin.retreatalarm.data.AlarmStore
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * One exact alarm per active start at its next time; snoozes use a second alarm per start, so a
 * reschedule leaves a running snooze in place.
 */
object AlarmScheduler {
    const val EXTRA_ID = "alarm_id"
    private const val PREFS = "rac_scheduler"
    private const val KEY_IDS = "scheduled_ids"   // starts that may hold an alarm

    fun rescheduleAll(context: Context) {
        val now = System.currentTimeMillis()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val active = AlarmStore.activeEntries(context)
        val ids = active.map { it.id.toString() }.toSet()
        for (item in active) {
            val t = nextTrigger(item, now)
            if (t == null) cancel(context, item.id, snooze = false) else set(context, item.id, t, snooze = false)
        }
        // Starts switched off, deleted or globally off lose their alarm and any pending snooze.
        for (old in prefs.getStringSet(KEY_IDS, emptySet()).orEmpty() - ids) {
            old.toLongOrNull()?.let { cancel(context, it, snooze = false); cancel(context, it, snooze = true) }
        }
        prefs.edit().putStringSet(KEY_IDS, ids).apply()
    }

    /** The same start again after its snoozeMin minutes. */
    fun snooze(context: Context, item: AlarmItem) {
        set(context, item.id, System.currentTimeMillis() + item.snoozeMin * 60_000L, snooze = true)
    }

    /**
     * Next hour:minute after nowMillis on a weekday set in days (0 = Monday), not before
     * startDate (yyyy-MM-dd). No weekday: once on startDate; neither: null (off).
     */
    internal fun nextTrigger(item: AlarmItem, nowMillis: Long): Long? {
        val zone = ZoneId.systemDefault()
        val now = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDateTime()
        val start = runCatching { LocalDate.parse(item.startDate.trim()) }.getOrNull()
        val time = LocalTime.of(item.hour, item.minute)
        if (item.days.none { it }) {
            val once = start?.atTime(time) ?: return null
            return if (once.isAfter(now)) once.atZone(zone).toInstant().toEpochMilli() else null
        }
        var day = if (start != null && start.isAfter(now.toLocalDate())) start else now.toLocalDate()
        repeat(8) {
            val t = day.atTime(time)
            if (item.days.getOrElse(day.dayOfWeek.value - 1) { false } && t.isAfter(now)) {
                return t.atZone(zone).toInstant().toEpochMilli()
            }
            day = day.plusDays(1)
        }
        return null
    }

    private fun set(context: Context, id: Long, at: Long, snooze: Boolean) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val op = pending(context, id, snooze)
        // Without the exact-alarm permission (Android 12+) the alarm still rings, a little later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, op)
        } else {
            val show = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            am.setAlarmClock(AlarmManager.AlarmClockInfo(at, show), op)
        }
    }

    private fun cancel(context: Context, id: Long, snooze: Boolean) {
        val op = pending(context, id, snooze)
        context.getSystemService(AlarmManager::class.java)?.cancel(op)
        op.cancel()
    }

    // The data uri keeps each start's (and its snooze's) PendingIntent apart.
    private fun pending(context: Context, id: Long, snooze: Boolean): PendingIntent =
        PendingIntent.getBroadcast(context, 0,
            Intent(context, AlarmReceiver::class.java)
                .setData(Uri.parse("rac://${if (snooze) "snooze" else "start"}/$id"))
                .putExtra(EXTRA_ID, id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
