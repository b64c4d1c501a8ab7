/*
 * Follows one alarm through its whole path: the item is stored, rescheduleAll runs, the scheduled
 * PendingIntent fires, and the started AlarmService runs. While ringing, the service posts one
 * notification whose full-screen intent opens AlarmActivity with the label. It plays through
 * AlarmService.sharedPlayer, with volume 40 set as 0.4. Snooze and stop each clear sharedPlayer
 * and stop the service, and snooze also schedules a new alarm snoozeMin minutes ahead.
 */
package app.elnelin.retreatalarm.alarm

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.elnelin.retreatalarm.AlarmActivity
import app.elnelin.retreatalarm.data.AlarmItem
import app.elnelin.retreatalarm.data.AlarmStore
import app.elnelin.retreatalarm.data.RetreatDay
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AlarmServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun firedAlarmRingsUntilSnoozeOrStop() {
        val item = AlarmItem(5, "Sitzen", 7, 0, List(7) { true }, true, snoozeMin = 7, volume = 40, snooze = true)
        AlarmStore.saveDays(app, listOf(RetreatDay(9, "T", false, true, listOf(item))))
        AlarmScheduler.rescheduleAll(app)
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        am.scheduledAlarms.single().operation!!.send()   // fired as Android does: the manifest's AlarmReceiver
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(app).nextStartedService
        assertEquals(AlarmService::class.java.name, start.component?.className)

        // The service is built from the same start intent the receiver sent, and is given start id
        // 1.
        val ringing = Robolectric.buildService(AlarmService::class.java, start).create().startCommand(0, 1)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val screen = shadowOf(n.fullScreenIntent).savedIntent
        assertEquals(AlarmActivity::class.java.name, screen.component?.className)
        assertEquals("Sitzen", screen.getStringExtra(AlarmActivity.EXTRA_LABEL))
        assertEquals(0.4f, AlarmService.sharedPlayer!!.volume, 0.001f)

        // The expected snooze time is 7 × 60 000 ms from now; the check allows 5 seconds either
        // way for the gap before the service reads its own clock.
        val snoozedAt = System.currentTimeMillis() + 7 * 60_000L
        ringing.withIntent(Intent(AlarmService.ACTION_SNOOZE)).startCommand(0, 2)
        assertNull(AlarmService.sharedPlayer)
        assertTrue(am.scheduledAlarms.any { abs(it.triggerAtMs - snoozedAt) < 5_000 })
        assertTrue(shadowOf(ringing.get()).isStoppedBySelf)

        // A second ringing service, built from the same start intent, tests the stop path.
        val again = Robolectric.buildService(AlarmService::class.java, start).create().startCommand(0, 1)
        again.withIntent(Intent(AlarmService.ACTION_STOP)).startCommand(0, 2)
        assertNull(AlarmService.sharedPlayer)
        // The two ACTION_DISMISS_UI broadcasts are counted over the snooze and the stop together.
        assertEquals(2, shadowOf(app).broadcastIntents.count { it.action == AlarmService.ACTION_DISMISS_UI })
        assertTrue(shadowOf(again.get()).isStoppedBySelf)
    }
}
