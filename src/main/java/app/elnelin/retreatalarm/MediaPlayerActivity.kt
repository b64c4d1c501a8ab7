package app.elnelin.retreatalarm

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import app.elnelin.retreatalarm.data.AlarmStore
import app.elnelin.retreatalarm.playback.PlaybackCoordinator
import app.elnelin.retreatalarm.playback.PlaybackKeepAlive
import app.elnelin.retreatalarm.ui.theme.RetreatAlarmClockTheme

class MediaPlayerActivity : ComponentActivity() {

    private var player: ExoPlayer? = null

    /* Stop-Lambda fürs PlaybackCoordinator (wird bei takeOver gesetzt). */
    private val stopLambda: () -> Unit = {
        runCatching { player?.pause() }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        val lang = AlarmStore.lang(ctx); val tr = Tr(lang == "en")

        // Seek back and seek forward each move 10 000 ms (10 s).
        val p = ExoPlayer.Builder(ctx)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
        // A local wake mode keeps the CPU awake while playback runs.
        p.setWakeMode(C.WAKE_MODE_LOCAL)
        player = p
        /* Aktives Playback registrieren. */
        PlaybackCoordinator.takeOver(stopLambda)

        setContent {
            RetreatAlarmClockTheme {
                MediaPlayerScreen(
                    player = p, ctx = ctx, tr = tr,
                ) { finish() }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        PlaybackCoordinator.release(stopLambda)
        PlaybackKeepAlive.stop(this)
        // player is nulled after release, so a later stopLambda call only finishes the activity
        // and no longer pauses.
        player?.release()
        player = null
    }
}
