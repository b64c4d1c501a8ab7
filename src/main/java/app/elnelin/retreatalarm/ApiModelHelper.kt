/*
 * Gathers platform calls that need newer Android versions in one object. The whole object requires
 * API 26, and each startForeground overload also requires API 29, so callers must check the SDK
 * level first.
 */
package app.elnelin.retreatalarm

import android.app.Notification
import android.app.NotificationChannel
import android.os.Build
import androidx.annotation.RequiresApi
import app.elnelin.retreatalarm.alarm.AlarmService
import app.elnelin.retreatalarm.playback.PlaybackKeepAlive

// Wrappers for the notification channel and typed foreground-service APIs.
@RequiresApi(Build.VERSION_CODES.O)
internal object ApiModelHelper {
    fun createChannel(id: String, name: CharSequence, importance: Int) =
        NotificationChannel(id, name, importance)

    @RequiresApi(Build.VERSION_CODES.Q)
    fun startForeground(service: AlarmService, id: Int, notification: Notification, types: Int) {
        // The types bitmask is passed on unchanged as the foreground service type. There is one
        // overload per service class because each call goes to that service's own startForeground.
        service.startForeground(id, notification, types)
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    fun startForeground(service: PlaybackKeepAlive, id: Int, notification: Notification, types: Int) {
        service.startForeground(id, notification, types)
    }
}
