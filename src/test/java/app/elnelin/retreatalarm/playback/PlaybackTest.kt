/*
 * Covers PlaybackCoordinator's single-holder handoff, PlayerActivity's preview of a clipped
 * section, and PlayerFx's lead-in. takeOver calls the current holder's stop function before
 * replacing it, and release only clears a holder that matches. The preview test reads the
 * ExoPlayer from the activity's views, starts the PlaybackKeepAlive service that the activity
 * requested and checks its notification. It then closes the screen and expects the player to be
 * released and a service to be stopped.
 */
package app.elnelin.retreatalarm.playback

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.elnelin.retreatalarm.PlayerActivity
import app.elnelin.retreatalarm.Tr
import app.elnelin.retreatalarm.playerView
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PlaybackTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun takeOverStopsOnlyThePreviousHolder() {
        var stopped = ""
        // Each stop lambda appends its own letter, so stopped records which holders were stopped
        // and in what order.
        val a = { stopped += "a" }; val b = { stopped += "b" }; val c = { stopped += "c" }
        PlaybackCoordinator.takeOver(a)
        PlaybackCoordinator.takeOver(b)
        assertEquals("a", stopped)
        PlaybackCoordinator.release(a) // not the holder: b stays
        PlaybackCoordinator.takeOver(c)
        // Taking over from b stops b, so stopped reads ab; releasing a earlier stopped nothing.
        assertEquals("ab", stopped)
        // The coordinator is called without an instance, so its holder persists across tests;
        // releasing c leaves it empty.
        PlaybackCoordinator.release(c)
    }

    @Test fun previewPlaysSectionAtVolumeWithKeepAlive() {
        // Asks for the section from 2 to 5 seconds, with useFull false and volume 40.
        val scenario = ActivityScenario.launch<PlayerActivity>(Intent(app, PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_URI, "file:///sdcard/talk.mp3").putExtra(PlayerActivity.EXTRA_NAME, "Talk")
            .putExtra(PlayerActivity.EXTRA_USE_FULL, false).putExtra(PlayerActivity.EXTRA_START, 2)
            .putExtra(PlayerActivity.EXTRA_END, 5).putExtra(PlayerActivity.EXTRA_VOLUME, 40))
        lateinit var player: ExoPlayer
        scenario.onActivity { player = it.window.decorView.playerView()!!.player as ExoPlayer }
        val clip = player.currentMediaItem!!.clippingConfiguration
        // Seconds become milliseconds, so 2 becomes 2000 and 5 becomes 5000; volume 40 becomes
        // 0.4.
        assertEquals(2_000L to 5_000L, clip.startPositionMs to clip.endPositionMs)
        assertEquals(0.4f, player.volume, 0.001f)
        val keepAlive = shadowOf(app).nextStartedService
        // Robolectric only records the keep-alive intent, so the service is built and started by
        // hand to obtain its notification.
        Robolectric.buildService(PlaybackKeepAlive::class.java, keepAlive).create().startCommand(0, 1)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Talk", n.extras.getString(Notification.EXTRA_TITLE))
        compose.onNodeWithText(Tr(false).close).performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
        scenario.close()
        // After close, the player must be released and some stopService call must have been
        // recorded.
        assertTrue(player.isReleased)
        assertNotNull(shadowOf(app).nextStoppedService)
    }

    @Test fun leadInNeverLoopsButTheItemDoes() {
        val p = ExoPlayer.Builder(app).build()
        // With loop true, the lead-in at index 0 plays with repeat off. Seeking to index 1 and
        // idling the looper delivers the transition, after which repeat is REPEAT_MODE_ONE.
        PlayerFx.setMediaWithLeadIn(app, p, MediaItem.fromUri("file:///sdcard/x.mp3"), loop = true)
        assertEquals(Player.REPEAT_MODE_OFF, p.repeatMode)
        p.seekTo(1, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Player.REPEAT_MODE_ONE, p.repeatMode)
        p.release()
    }
}
