/*
 * Plays a single media URI passed in the intent extras, optionally clipped to a start..end window
 * in seconds, and shows it with a volume slider and a close button. onCreate reads the extras,
 * builds an ExoPlayer with 10 s seek steps, hands the item to PlayerFx, then takes over
 * PlaybackCoordinator and starts PlaybackKeepAlive. onDestroy undoes these steps in reverse order.
 * It passes the same stopLambda instance to release that it gave to takeOver. PlayerScreen only
 * drives the player it is given; the activity owns that player and releases it.
 */
package app.elnelin.retreatalarm

import android.content.Intent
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
import app.elnelin.retreatalarm.data.AlarmItem
import app.elnelin.retreatalarm.data.AlarmStore
import app.elnelin.retreatalarm.playback.PlaybackCoordinator
import app.elnelin.retreatalarm.playback.PlaybackKeepAlive
import app.elnelin.retreatalarm.playback.PlayerFx
import app.elnelin.retreatalarm.ui.theme.RetreatAlarmClockTheme
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView

/**
 * Progress monitoring: shows ONLY the selected clip (never the whole folder).
 * ±10 s skip.
 */
class PlayerActivity : ComponentActivity() {

    /**
     * Stays null until onCreate finishes setup and is cleared in onDestroy, so stopLambda's
     * player?.pause() does nothing once the player has been released.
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
        // Any stored language other than exactly "en" gives the non-English strings.
        val tr = Tr(AlarmStore.lang(ctx) == "en")
        val uriStr = intent.getStringExtra(EXTRA_URI)
        val name = intent.getStringExtra(EXTRA_NAME) ?: tr.previewTitle
        // Defaults when an extra is absent: full file, start and end 0, volume 80 percent.
        val useFull = intent.getBooleanExtra(EXTRA_USE_FULL, true)
        val start = intent.getIntExtra(EXTRA_START, 0)
        val end = intent.getIntExtra(EXTRA_END, 0)
        val startVol = intent.getIntExtra(EXTRA_VOLUME, 80)
        // Returning here happens before any player is built, so player stays null and onDestroy's
        // player calls do nothing.
        if (uriStr.isNullOrBlank()) { finish(); return }

        val exo = ExoPlayer.Builder(ctx)
            .setSeekBackIncrementMs(10_000L)
            .setSeekForwardIncrementMs(10_000L)
            .build()
        exo.setWakeMode(C.WAKE_MODE_LOCAL)
        val mb = MediaItem.Builder().setUri(Uri.parse(uriStr))
        // A clip is applied only when useFull is false and end > start. For example, start 30 and
        // end 90 plays 30_000..90_000 ms. If end <= start, the whole file plays even when useFull
        // is false.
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
                // When playback ends, the keep-alive is stopped at once and the screen closes one
                // second later.
                if (state == Player.STATE_ENDED) {
                    PlaybackKeepAlive.stop(this@PlayerActivity)
                    Handler(Looper.getMainLooper()).postDelayed({
                        // The user may press Close during the one-second delay, so this check
                        // skips a second finish.
                        if (!isFinishing) finish()
                    }, 1_000L)
                }
            }
        })
        exo.prepare()
        // The slider percent maps to the player's 0..1 range: 80 becomes 0.8, and values above 100
        // are clamped to 1.
        exo.volume = (startVol / 100f).coerceIn(0f, 1f)
        exo.playWhenReady = true   // autoplay fresh
        player = exo

        // Entering the progress screen takes control of playback.
        PlaybackCoordinator.takeOver(stopLambda)
        PlaybackKeepAlive.start(ctx, name)

        setContent {
            RetreatAlarmClockTheme {
                PlayerScreen(exo, name, startVol, tr, onClose = { finish() })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses the same stopLambda instance that was given to takeOver, before the player is
        // released and cleared.
        PlaybackCoordinator.release(stopLambda)
        PlaybackKeepAlive.stop(this)
        player?.release()
        player = null
    }

    companion object {
        /**
         * These keys are shared by buildIntent and onCreate, so a key renamed in one place must be
         * renamed in the other.
         */
        const val EXTRA_URI = "uri"
        const val EXTRA_NAME = "name"
        const val EXTRA_USE_FULL = "usefull"
        const val EXTRA_START = "start"
        const val EXTRA_END = "end"
        const val EXTRA_VOLUME = "volume"

        /** Preview of the start's file or section at its start volume, titled name. */
        fun buildIntent(context: Context, item: AlarmItem, name: String): Intent =
            Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_URI, item.mediaUri).putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_USE_FULL, item.useFull).putExtra(EXTRA_START, item.startSec)
                .putExtra(EXTRA_END, item.endSec).putExtra(EXTRA_VOLUME, item.volume)
    }
}

/**
 * Holds volume as local percent state and pushes every slider change straight into the player. The
 * embedded PlayerView supplies play, pause and the ±10 s seek controls.
 */
@OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(
    player: ExoPlayer,
    name: String,
    initialVolume: Int,
    tr: Tr,
    onClose: () -> Unit,
) {
    // remember has no key, so initialVolume seeds the state only on first composition and later
    // changes to the argument are ignored.
    var volumePct by remember { mutableIntStateOf(initialVolume) }
    // The surrounding scheme is kept, and only primary and onPrimary are replaced for the controls
    // inside.
    val scheme = MaterialTheme.colorScheme.copy(
        primary = Color(0xFFD3E9F7),
        onPrimary = Color(0xFF0E0E0E),
    )

    MaterialTheme(colorScheme = scheme) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = name,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 16.sp,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )

                // weight(1f) gives the video area all the height left after the title, the volume
                // row and the button.
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // The factory is remembered per player, so AndroidView receives the same
                    // lambda and a PlayerView is not rebuilt on recomposition.
                    val factory = remember(player) {
                        { ctx: Context ->
                            PlayerView(ctx).apply {
                                this.player = player
                                useController = true
                                controllerAutoShow = true
                                // The on-screen controller hides itself after 3.5 s without input.
                                controllerShowTimeoutMs = 3500
                                controllerHideOnTouch = true
                            }
                        }
                    }
                    AndroidView(factory = factory, modifier = Modifier.fillMaxSize())
                }

                Text(tr.volumeLabel(volumePct), fontSize = 14.sp)
                // The slider works in percent; the player expects a volume in 0..1.
                val onValueChange = remember(player) {
                    { v: Float ->
                        volumePct = v.toInt()
                        // The float is truncated before scaling: a slider value of 57.6 becomes 57
                        // percent, then volume 0.57.
                        player.volume = (volumePct / 100f).coerceIn(0f, 1f)
                    }
                }
                Slider(
                    value = volumePct.toFloat(),
                    onValueChange = onValueChange,
                    valueRange = 0f..100f,
                    colors = SliderDefaults.colors(
                        thumbColor = Color(0xFF5FB6E6),
                        activeTrackColor = Color(0xFF5FB6E6),
                        inactiveTrackColor = Color(0xFFCFCFCF),
                    ),
                )

                // onClose is the activity's finish, so closing goes through onDestroy, which
                // releases the player.
                Button(
                    onClick = onClose,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                ) { Text(tr.close) }
            }
        }
    }
}
