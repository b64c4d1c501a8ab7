package app.elnelin.retreatalarm.playback

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

object PlayerFx {
    fun setMediaWithLeadIn(context: Context, player: ExoPlayer, item: MediaItem, loop: Boolean = false, withBadge: Boolean = true) {
        player.setMediaItem(item)
    }
}
