package app.elnelin.retreatalarm.alarm

import android.app.Service
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer

class AlarmService : Service() {
    override fun onBind(intent: Intent?) = null

    companion object {
        var sharedPlayer: ExoPlayer? by mutableStateOf(null)
        var currentIsVideo by mutableStateOf(false)
    }
}
