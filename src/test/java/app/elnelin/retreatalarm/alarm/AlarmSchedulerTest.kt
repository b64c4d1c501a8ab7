/*
 * Checks AlarmScheduler.nextTrigger on hand-made AlarmItems at a fixed instant. It also checks
 * rescheduleAll against days saved through AlarmStore, counting what the shadow AlarmManager
 * holds. Every item rings at 07:00; days is a seven-element list with Monday at index 0, and
 * startDate is an ISO date or empty.
 */
package app.elnelin.retreatalarm.alarm

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.elnelin.retreatalarm.data.AlarmItem
import app.elnelin.retreatalarm.data.AlarmStore
import app.elnelin.retreatalarm.data.RetreatDay
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AlarmSchedulerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val all = List(7) { true }
    /**
     * only(-1) gives seven false entries, which is an item with no weekday.
     */
    private fun only(day: Int) = List(7) { it == day }
    /**
     * Epoch milliseconds of 07:00 on that day of 2025, in the system zone.
     */
    private fun at(mo: Int, d: Int) =
        LocalDateTime.of(2025, mo, d, 7, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private fun item(id: Long, days: List<Boolean>, date: String = "", on: Boolean = true) =
        AlarmItem(id, "S$id", 7, 0, days, on, startDate = date)

    @Test
    fun nextTimeFollowsWeekdaysStartDateAndOneTimeRules() {
        val now = at(1, 1) + 3 * 3_600_000L   // Wednesday 2025-01-01 10:00
        fun next(i: AlarmItem) = AlarmScheduler.nextTrigger(i, now)
        assertEquals(at(1, 2), next(item(1, all)))                 // 07:00 passed today
        assertEquals(at(1, 6), next(item(1, only(0))))             // index 0 = Monday
        assertEquals(at(1, 5), next(item(1, only(6))))             // index 6 = Sunday
        assertEquals(at(2, 10), next(item(1, all, "2025-02-10")))  // not before the start date
        assertEquals(at(1, 3), next(item(1, only(-1), "2025-01-03"))) // date, no weekday: once
        assertNull(next(item(1, only(-1), "2024-12-31")))
        assertNull(next(item(1, only(-1))))                         // neither: off
    }

    @Test
    fun rescheduleAllKeepsOneAlarmPerActiveStartOnly() {
        val am = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val a = item(1, all)
        fun save(vararg e: AlarmItem) = AlarmStore.saveDays(ctx, listOf(RetreatDay(9, "T", false, true, e.toList())))
        // Only items 1 and 2 are on and have weekdays; item 3 is off, and item 4 has neither a
        // weekday nor a date, so two alarms are expected.
        save(a, item(2, all), item(3, all, on = false), item(4, only(-1)))
        AlarmScheduler.rescheduleAll(ctx)
        // A second call must still leave two alarms, so each item's alarm replaces its earlier one
        // instead of being added alongside it.
        AlarmScheduler.rescheduleAll(ctx)
        assertEquals(2, am.scheduledAlarms.size)

        save(a, item(2, all, on = false))
        AlarmScheduler.rescheduleAll(ctx)
        val left = am.scheduledAlarms.single()
        // The remaining alarm's PendingIntent carries item 1's id under EXTRA_ID, and its time
        // matches nextTrigger taken from the current clock.
        assertEquals(1L, shadowOf(left.operation).savedIntent.getLongExtra(AlarmScheduler.EXTRA_ID, 0))
        assertEquals(AlarmScheduler.nextTrigger(a, System.currentTimeMillis()), left.triggerAtMs)

        // With the global switch off, rescheduleAll leaves no alarms even though item 1 is still
        // on.
        AlarmStore.setGlobalOff(ctx, true)
        AlarmScheduler.rescheduleAll(ctx)
        assertTrue(am.scheduledAlarms.isEmpty())
    }
}
