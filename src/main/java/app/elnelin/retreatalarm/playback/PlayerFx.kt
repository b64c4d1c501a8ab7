package app.elnelin.retreatalarm.playback

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.elnelin.retreatalarm.R
import java.util.WeakHashMap

object PlayerFx {
    // The pending "loop once the item is reached" listener of each player; new media replaces it.
    private val loopListeners = WeakHashMap<ExoPlayer, Player.Listener>()

    /**
     * Sets the item with the soft lead-in tone (res/raw/lead_in) at index 0 before it, so the item
     * is index 1. Without the badge only the item is set. With loop the item (never the lead-in)
     * repeats: repeat-one is switched on once the player reaches index 1.
     */
    fun setMediaWithLeadIn(context: Context, player: ExoPlayer, item: MediaItem, loop: Boolean = false, withBadge: Boolean = true) {
        loopListeners.remove(player)?.let { player.removeListener(it) }
        player.repeatMode = Player.REPEAT_MODE_OFF
        if (!withBadge) {
            player.setMediaItem(item)
            if (loop) player.repeatMode = Player.REPEAT_MODE_ONE
            return
        }
        val leadIn = MediaItem.fromUri(
            Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/${R.raw.lead_in}")
        )
        player.setMediaItems(listOf(leadIn, item))
        if (loop) {
            val listener = object : Player.Listener {
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    if (player.currentMediaItemIndex >= 1) {
                        player.repeatMode = Player.REPEAT_MODE_ONE
                        player.removeListener(this)
                        loopListeners.remove(player)
                    }
                }
            }
            player.addListener(listener)
            loopListeners[player] = listener
        }
    }
}
