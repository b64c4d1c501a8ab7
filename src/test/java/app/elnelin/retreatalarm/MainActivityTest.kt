package app.elnelin.retreatalarm

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.elnelin.retreatalarm.stubs.MediaStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startMigratesTheOldListSchedulesItAndCopiesTheTones() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        ctx.getSharedPreferences("rac_prefs", Context.MODE_PRIVATE).edit()
            .putString("rac_alarms_v1", """[{"id":5,"label":"Meditation","hour":6,"minute":30}]""").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Retreat-Tag 1").assertExists()
            compose.onNodeWithText("Meditation", substring = true).assertExists()
            val am = ctx.getSystemService(AlarmManager::class.java)!!
            assertNotNull(shadowOf(am).peekNextScheduledAlarm())
            // The tones are copied on a background thread.
            val until = System.currentTimeMillis() + 10_000
            while (retreatFolderTracks(ctx).size < 3 && System.currentTimeMillis() < until) Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(3, retreatFolderTracks(ctx).size)
        }
    }
}
