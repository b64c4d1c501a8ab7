/*
 * Drives the media player screen and its track-end listener under Robolectric. The first test
 * fills the retreat folder through copyIntoRetreatFolder, with MediaStoreStandIn registered. It
 * then works the Compose list by searching, clearing and tapping, and reads the ExoPlayer out of
 * the activity's view tree through playerView. Last, it feeds a picked file back as an activity
 * result and copies it into the folder. The second test calls
 * MediaPlayerListener.onPlaybackStateChanged directly with hand-built state holders, so no
 * activity or UI runs.
 */
package app.elnelin.retreatalarm

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.children
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.elnelin.retreatalarm.stubs.MediaStoreStandIn
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Depth-first search of the view tree. It returns this view if it is a PlayerView, otherwise the
 * first PlayerView found among a ViewGroup's children in order. It gives null for a plain view or
 * when no branch holds one. PlaybackTest uses it too.
 */
internal fun View.playerView(): PlayerView? =
    this as? PlayerView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.playerView() }

@RunWith(AndroidJUnit4::class)
class MediaPlayerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Button labels and toast texts are looked up through Tr(false) instead of being written out
     * as literals.
     */
    private val tr = Tr(false)
    private fun file(name: String) = Uri.fromFile(File(app.cacheDir, name).apply { writeText("x") }).toString()

    @Config(qualifiers = "w411dp-h891dp") // a phone: the default 470 dp leaves the list no height
    @Test fun listsSearchesPlaysAndCopies() {
        // Registered before the first copyIntoRetreatFolder, because the copies are stored through
        // the media authority that this provider answers.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        copyIntoRetreatFolder(app, file("a"), "Alpha.mp3")
        copyIntoRetreatFolder(app, file("b"), "Beta.wav")
        // Launched only after both copies, so the list opens with Alpha.mp3 and Beta.wav.
        val scenario = ActivityScenario.launch(MediaPlayerActivity::class.java)
        compose.onNodeWithText("Alpha.mp3").assertExists()
        // Types "bet" into the only editable field; while the filter is active, only the absence
        // of Alpha.mp3 is checked.
        compose.onNode(hasSetTextAction()).performTextInput("bet")
        compose.onNodeWithText("Alpha.mp3").assertDoesNotExist()
        // The clear button is found by its content description; emptying the search brings
        // Alpha.mp3 back.
        compose.onNodeWithContentDescription("Löschen").performClick()
        compose.onNodeWithText("Alpha.mp3").assertExists()
        compose.onNodeWithText("Beta.wav").performClick()
        lateinit var player: ExoPlayer
        // Takes the player from the PlayerView inside the decor view; the cast fails if that view
        // holds a Player other than an ExoPlayer.
        scenario.onActivity { player = it.window.decorView.playerView()!!.player as ExoPlayer }
        // lead-in at index 0, then the tapped track
        assertEquals(2, player.mediaItemCount)
        // The lead-in is an app resource, so its URI scheme is android.resource. Index 1 must be
        // the second folder entry, Beta.wav, as listed by retreatFolderTracks.
        assertEquals("android.resource", player.getMediaItemAt(0).localConfiguration!!.uri.scheme)
        assertEquals(retreatFolderTracks(app)[1].uri, player.getMediaItemAt(1).localConfiguration!!.uri.toString())
        // a file opened from the device plays and is copied into the folder
        compose.onNodeWithText(tr.playerPickDevice).performClick()
        scenario.onActivity {
            val s = shadowOf(it)
            s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(file("Gamma.mp3"))))
        }
        compose.onNodeWithText(tr.copyToRetreatFolder).performClick()
        // The copy finishes asynchronously, so each poll idles the main looper until the
        // copiedToFolder toast appears, for at most 5 seconds.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == tr.copiedToFolder }
        // Gamma.mp3 keeps its file name inside the folder, after the two earlier tracks.
        assertEquals(listOf("Alpha.mp3", "Beta.wav", "Gamma.mp3"), retreatFolderTracks(app).map { it.name })
        scenario.close()
    }

    @Test fun trackEndAdvancesUnlessLoop() {
        val player = ExoPlayer.Builder(app).build()
        val tracks = mutableStateOf(listOf(Track("a.mp3", file("a.mp3")), Track("b.mp3", file("b.mp3"))))
        val index = mutableIntStateOf(0)
        val loop = mutableStateOf(true)
        // Only loop, index, tracks and the player are checked below; the remaining holders are
        // fixed values.
        val listener = MediaPlayerListener(app, loop, index, tracks, player, mutableStateOf(""),
            mutableStateOf(false), mutableIntStateOf(100), mutableIntStateOf(8))
        // With loop on, STATE_ENDED leaves the index at 0.
        listener.onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals(0, index.intValue)
        loop.value = false
        listener.onPlaybackStateChanged(Player.STATE_ENDED)
        // With loop off, the index moves from 0 to 1 and the player's item at index 1 is the
        // second track.
        assertEquals(1, index.intValue)
        assertEquals(tracks.value[1].uri, player.getMediaItemAt(1).localConfiguration!!.uri.toString())
        // after the last track the keep-alive stops
        listener.onPlaybackStateChanged(Player.STATE_ENDED)
        // At the last track the index stays at 1 instead of wrapping to 0.
        assertEquals(1, index.intValue)
        // Only checks that some stopService call was recorded, not which service it was.
        assertNotNull(shadowOf(app).nextStoppedService)
        player.release()
    }
}
