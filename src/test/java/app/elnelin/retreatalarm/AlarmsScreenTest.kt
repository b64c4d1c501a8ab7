package app.elnelin.retreatalarm

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.elnelin.retreatalarm.alarm.AlarmScheduler
import app.elnelin.retreatalarm.alarm.AlarmService
import app.elnelin.retreatalarm.data.AlarmItem
import app.elnelin.retreatalarm.data.AlarmStore
import app.elnelin.retreatalarm.data.RetreatDay
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalTime

@RunWith(AndroidJUnit4::class)
class AlarmsScreenTest {
    @get:Rule val r = createAndroidComposeRule<MainActivity>()
    private val ctx get() = r.activity
    private fun text(s: String) = r.onNodeWithText(s).performScrollTo()
    private fun days() = AlarmStore.loadDays(ctx)

    @Test fun daysAddSwitchShiftDelete() {
        r.onNodeWithText("Retreat-Tag 1").assertExists(); r.onNodeWithText("07:00").assertExists()
        text("Tag").performClick()
        text("Retreat-Tag 2").performClick()
        r.onNodeWithText("0 Starts · aus").assertExists()
        assertFalse(days()[1].enabled)
        r.onAllNodesWithContentDescription("Zeiten verschieben")[0].performScrollTo().performClick()
        r.onAllNodesWithText("＋")[0].performClick()
        repeat(6) { r.onAllNodesWithText("＋")[1].performClick() }
        r.onNodeWithText("Verschieben").performClick()
        r.onNodeWithText("08:30").assertExists()
        assertEquals("1 Starts verschoben.", ShadowToast.getTextOfLatestToast())
        r.onAllNodesWithContentDescription("Tag löschen")[1].performScrollTo().performClick()
        r.onNodeWithText("„Retreat-Tag 2“ mit allen Audio-Starts löschen?").assertExists()
        r.onNodeWithText("Löschen").performClick()
        r.onNodeWithText("Retreat-Tag 2").assertDoesNotExist()
        assertEquals(listOf(8 to 30), days().flatMap { d -> d.entries.map { it.hour to it.minute } })
    }

    @Test fun nextStartIsEarliestActiveAndStartSwitchesOff() {
        val now = LocalTime.now()
        fun at(id: Long, plus: Long, on: Boolean = true) = now.plusMinutes(plus)
            .let { AlarmItem(id, "", it.hour, it.minute, List(7) { true }, on) }
        val a = at(2, 180)
        AlarmStore.saveDays(ctx, listOf(RetreatDay(1, "A", false, true, listOf(a, at(3, 60, false))),
            RetreatDay(4, "B", false, false, listOf(at(5, 30)))))
        r.activityRule.scenario.recreate()
        r.onNodeWithText("Nächster Start: ${a.timeText} (in 2h", substring = true).assertExists()
        text(a.timeText).performClick()
        assertFalse(days()[0].entries[0].enabled)
        r.onNodeWithText("Kein Start geplant.").assertExists()
    }

    @Test fun runningLineNamesTheRingingStart() {
        for ((label, shown) in listOf("Meditation" to "Meditation", "" to "Wecker")) {
            AlarmStore.saveDays(ctx, listOf(RetreatDay(1, "A", false, true, listOf(AlarmItem(5, label, 7, 0, List(7) { true }, true)))))
            val ringing = Robolectric.buildService(AlarmService::class.java, Intent().putExtra(AlarmScheduler.EXTRA_ID, 5L))
                .create().startCommand(0, 1)
            r.onNodeWithText("▶ Läuft gerade: $shown").assertExists()
            ringing.withIntent(Intent(AlarmService.ACTION_STOP)).startCommand(0, 2)
            r.onNodeWithText("▶ Läuft gerade", substring = true).assertDoesNotExist()
        }
    }

    @Test fun nightAndEnglishSurviveRestart() {
        r.onNodeWithText("Nachtmodus").performClick()
        r.onNodeWithText("🇬🇧 English").performClick()
        r.activityRule.scenario.recreate()
        r.onNodeWithText("Night mode").assertIsOn()
        r.onNodeWithText("Retreat days").assertExists()
    }

    private fun answer(label: String, f: File) {
        text(label).performClick()
        val a = shadowOf(r.activity)
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        r.waitForIdle()
    }

    @Test fun exportImportAndBrokenFile() {
        val f = File(ctx.cacheDir, "p.json")
        answer("Exportieren", f)
        text("07:00").performClick()
        answer("Importieren", f)
        assertEquals("Import abgeschlossen.", ShadowToast.getTextOfLatestToast())
        assertTrue(days()[0].entries[0].enabled)
        r.onNodeWithText("07:00").assertIsOn()
        f.writeText("{broken")
        val before = AlarmStore.exportJson(ctx)
        answer("Importieren", f)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import fehlgeschlagen"))
        assertEquals(before, AlarmStore.exportJson(ctx))
    }

    @Test fun settingsDisableAllAboutAndPermissionsOnResume() {
        text("Alle Starts deaktivieren").performClick()
        assertTrue(AlarmStore.isGlobalOff(ctx))
        r.onNodeWithText("Alle Starts pausiert.").assertExists()
        assertNull(shadowOf(ctx.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
        text("Über & Datenschutz").performClick()
        r.onNodeWithText("Schließen").performClick()
        r.onNodeWithText("Schließen").assertDoesNotExist()
        text("Benachrichtigungen erlauben").assertExists()
        shadowOf(ctx.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        r.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        r.onNodeWithText("Benachrichtigungen erlauben").assertDoesNotExist()
    }
}
