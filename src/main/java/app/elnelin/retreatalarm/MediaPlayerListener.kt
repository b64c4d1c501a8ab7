package app.elnelin.retreatalarm

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.elnelin.retreatalarm.playback.PlaybackKeepAlive

// Listener that drives auto-advance between tracks in the main media player.
// Pulls the freshest loop/index/tracks values through State refs so updates applied
// outside the listener are seen on the next playback-state callback.
internal class MediaPlayerListener(
    private val context: Context,
    private val loop: MutableState<Boolean>,
    private val index: MutableIntState,
    private val tracks: MutableState<List<Track>>,
    private val player: ExoPlayer,
    private val currentName: MutableState<String>,
    private val currentIsVideo: MutableState<Boolean>,
    private val vol: MutableIntState,
    private val speedIdx: MutableIntState,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Only a track that finished with loop off advances; with loop on, this listener does
        // nothing.
        if (state == Player.STATE_ENDED && !loop.value) {
            // The last valid index is size - 1. An empty list gives -1, so the else branch runs
            // and the keep-alive stops.
            if (index.intValue < tracks.value.size - 1) {
                playIndex(context, player, tracks, index, currentName, currentIsVideo,
                    loop, vol, speedIdx, index.intValue + 1)
            } else {
                // Nothing follows the last track, so the keep-alive is stopped.
                PlaybackKeepAlive.stop(context)
            }
        }
    }
}
