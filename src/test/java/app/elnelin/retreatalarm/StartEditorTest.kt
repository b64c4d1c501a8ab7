/*
 * Exercises the StartEditor composable inside MainActivity. open replaces the activity's content
 * with the editor and wires its save and cancel callbacks to the saved and cancelled fields. The
 * first test instead starts from the activity's own edit button and checks the stored AlarmItem,
 * the 06:45 row and the alarm in AlarmManager. Controls are found by label and scrolled into view,
 * and sliders are set through SetProgress by their position among all sliders.
 */
package app.elnelin.retreatalarm

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import app.elnelin.retreatalarm.data.AlarmItem
import app.elnelin.retreatalarm.data.AlarmStore
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartEditorTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val tr = Tr(false)
    private var saved: AlarmItem? = null
    private var cancelled = false

    private fun open(item: AlarmItem?) {
        rule.activity.setContent { StartEditor(item, { saved = it }, {}, { cancelled = true }) }
        rule.waitForIdle()
    }
    /**
     * Scrolls before clicking, because controls further down the editor may be off screen; it
     * fails if the text matches more than one node.
     */
    private fun click(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()
    /**
     * Sets the i-th node with a SetProgress action, in semantics order, to v. Index 2 is only used
     * after snooze has been switched on, so the count of sliders depends on that switch.
     */
    private fun slider(i: Int, v: Float) = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[i]
        .performSemanticsAction(SemanticsActions.SetProgress) { it(v) }

    @Test fun editedStartIsSavedShownAndScheduled() {
        click(tr.edit)
        // The hour and minute fields are matched by their current text, 07 and 00, together with
        // an edit action, so this depends on a default start time of 07:00.
        rule.onNode(hasText("07") and hasSetTextAction()).performTextReplacement("06")
        rule.onNode(hasText("00") and hasSetTextAction()).performTextReplacement("45")
        // Toggling Di, Do, Fr, Sa and So off leaves Mo and Mi. That gives the stored days list
        // [true, false, true, false, false, false, false], with Monday at index 0.
        listOf("Di", "Do", "Fr", "Sa", "So").forEach(::click)
        click(tr.chooseFileWhole)
        val a = shadowOf(rule.activity)
        val file = "content://com.android.externalstorage.documents/document/primary%3AMusic%2Fgong.mp3"
        // The picked URI comes from the external storage documents provider; its stored name must
        // come out as gong.mp3, the end of the decoded document path.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(file)))
        click(tr.wholeAudioVideo)
        // Both second fields carry the tr.secLabel label. The first one gets the start, 10, and
        // the second the end, 40, which gives 10-40 in the stored entry.
        rule.onAllNodesWithText(tr.secLabel)[0].performTextReplacement("10")
        rule.onAllNodesWithText(tr.secLabel)[1].performTextReplacement("40")
        // Slider 0 set to 60 is stored as volume 60; slider 2 set to 10 later is stored as
        // snoozeMin 10.
        slider(0, 60f)
        click(tr.snooze)
        slider(2, 10f)
        click(tr.save)
        rule.onNodeWithText("06:45").assertExists()
        // Reads the first entry of the first stored day as a single string. The hour and minute
        // are unpadded, useFull is false after clicking wholeAudioVideo, and snooze is on with 10
        // minutes.
        assertEquals("6:45 [true, false, true, false, false, false, false] $file gong.mp3 false 10-40 60 true 10",
            with(AlarmStore.loadDays(rule.activity)[0].entries[0]) {
                "$hour:$minute $days $mediaUri $mediaName $useFull $startSec-$endSec $volume $snooze $snoozeMin" })
        val am = rule.activity.getSystemService(AlarmManager::class.java)!!
        // Converts the trigger time back to local time in the system zone, so the weekday and the
        // clock time can be checked.
        val at = LocalDateTime.ofInstant(Instant.ofEpochMilli(shadowOf(am).peekNextScheduledAlarm()!!.triggerAtTime), ZoneId.systemDefault())
        // Only Monday or Wednesday at 06:45 fits, whichever of them comes next from the test's
        // current time.
        assertTrue(at.dayOfWeek in setOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY) && at.hour == 6 && at.minute == 45)
    }

    @Test fun failedCopyKeepsSound() {
        // In this test no provider answers the authority in mediaUri, so copying the file to the
        // phone has to fail.
        val old = AlarmItem(1, "", 7, 0, List(7) { true }, true, mediaUri = "content://app.elnelin.none/old.mp3", mediaName = "old.mp3")
        open(old)
        click(tr.copyToPhone)
        // Idles the main looper on each poll for up to 5 seconds until some toast appears; the
        // next line then requires it to be copyFailed.
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals(tr.copyFailed, ShadowToast.getTextOfLatestToast())
        click(tr.save)
        // A failed copy must leave the item equal to the original in every field, including
        // mediaUri and mediaName.
        assertEquals(old, saved)
    }

    @Test fun cancelGivesNothing() {
        open(null)
        // A change made before cancelling must never reach the save callback.
        click("Mo")
        click(tr.cancel)
        assertTrue(cancelled)
        assertNull(saved)
    }
}
