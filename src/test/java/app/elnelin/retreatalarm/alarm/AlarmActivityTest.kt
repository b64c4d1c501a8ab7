/*
 * Launches AlarmActivity from AlarmActivity.buildIntent twice, first with snooze off and then with
 * snooze on. Each time it checks that the label is shown, that Schlummern appears only when snooze
 * is on, and that Stopp starts the service with AlarmService.ACTION_STOP.
 */
package app.elnelin.retreatalarm.alarm

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.elnelin.retreatalarm.AlarmActivity
import app.elnelin.retreatalarm.data.AlarmItem
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AlarmActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun showsLabelAndStopAndSnoozeOnlyWhenOn() {
        for (snooze in listOf(false, true)) {
            val item = AlarmItem(5, "Sitzen", 7, 0, List(7) { true }, true, snooze = snooze)
            // use closes the scenario at the end of each round, so the second launch starts fresh
            // and nextStartedService reads the service started in that round.
            ActivityScenario.launch<AlarmActivity>(AlarmActivity.buildIntent(app, item, item.label)).use {
                compose.onNodeWithText("Sitzen").assertExists()
                val snoozeBtn = compose.onNodeWithText("Schlummern")
                if (snooze) snoozeBtn.assertExists() else snoozeBtn.assertDoesNotExist()
                compose.onNodeWithText("Stopp").performClick()
                assertEquals(AlarmService.ACTION_STOP, shadowOf(app).nextStartedService.action)
            }
        }
    }
}
