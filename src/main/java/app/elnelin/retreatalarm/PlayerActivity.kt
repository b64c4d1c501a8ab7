package app.elnelin.retreatalarm

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.elnelin.retreatalarm.data.AlarmStore
import app.elnelin.retreatalarm.playback.PlaybackCoordinator
import app.elnelin.retreatalarm.playback.PlaybackKeepAlive
import app.elnelin.retreatalarm.playback.PlayerFx
import app.elnelin.retreatalarm.ui.theme.RetreatAlarmClockTheme

/**
 * Progress monitoring: shows ONLY the selected clip (never the whole folder).
 * ±10 s skip.
 */
class PlayerActivity : ComponentActivity() {

    /**
     * Null until playback is set up, so stopLambda and onDestroy do nothing after an early finish.
     */
    private var player: ExoPlayer? = null

    /** Stops playback and leaves the screen — takes part in coordination. */
    private val stopLambda = {
        runCatching { player?.pause() }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        val tr = Tr(AlarmStore.lang(ctx) == "en")
        val uriStr = intent.getStringExtra(EXTRA_URI)
        val name = intent.getStringExtra(EXTRA_NAME) ?: tr.previewTitle
        val useFull = intent.getBooleanExtra(EXTRA_USE_FULL, true)
        val start = intent.getIntExtra(EXTRA_START, 0)
        val end = intent.getIntExtra(EXTRA_END, 0)
        val startVol = intent.getIntExtra(EXTRA_VOLUME, 80)
        // Without a URI there is nothing to play. Finishing before the player is built leaves
        // nothing to release.
        if (uriStr.isNullOrBlank()) { finish(); return }

        val exo = ExoPlayer.Builder(ctx)
            .setSeekBackIncrementMs(10_000L)
            .setSeekForwardIncrementMs(10_000L)
            .build()
        // Holds a CPU wake lock while playing, so audio continues with the screen off.
        exo.setWakeMode(C.WAKE_MODE_LOCAL)
        val mb = MediaItem.Builder().setUri(Uri.parse(uriStr))
        // Clips only when a range is chosen and end is after start; otherwise the whole file
        // plays. Seconds become ms, e.g. 90 -> 90_000.
        if (!useFull && end > start) {
            mb.setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(start * 1000L)
                    .setEndPositionMs(end * 1000L)
                    .build(),
            )
        }
        PlayerFx.setMediaWithLeadIn(ctx, exo, mb.build(), withBadge = false)
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    PlaybackKeepAlive.stop(this@PlayerActivity)
                    // Leaves one second after the end. The isFinishing check skips finish() if the
                    // screen is already closing.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!isFinishing) finish()
                    }, 1_000L)
                }
            }
        })
        exo.prepare()
        // The extra is a percentage: 80 -> 0.8, and values outside 0..100 are clamped.
        exo.volume = (startVol / 100f).coerceIn(0f, 1f)
        exo.playWhenReady = true   // autoplay fresh
        player = exo

        // Entering the progress screen takes control of playback.
        PlaybackCoordinator.takeOver(stopLambda)
        PlaybackKeepAlive.start(ctx, name)

        setContent {
            RetreatAlarmClockTheme {
                PlayerScreen(exo, name, startVol, tr, onBack = { finish() })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passes the same lambda instance that takeOver received.
        PlaybackCoordinator.release(stopLambda)
        PlaybackKeepAlive.stop(this)
        player?.release()
        player = null
    }

    companion object {
        const val EXTRA_URI = "uri"
        const val EXTRA_NAME = "name"
        const val EXTRA_USE_FULL = "usefull"
        const val EXTRA_START = "start"
        const val EXTRA_END = "end"
        const val EXTRA_VOLUME = "volume"
    }
}
