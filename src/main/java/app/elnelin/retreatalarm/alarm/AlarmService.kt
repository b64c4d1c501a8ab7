package app.elnelin.retreatalarm.alarm

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import app.elnelin.retreatalarm.AlarmActivity
import app.elnelin.retreatalarm.ApiModelHelper
import app.elnelin.retreatalarm.Tr
import app.elnelin.retreatalarm.data.AlarmItem
import app.elnelin.retreatalarm.data.AlarmStore
import app.elnelin.retreatalarm.playback.PlaybackCoordinator
import app.elnelin.retreatalarm.playback.PlayerFx

/**
 * Rings one start: foreground notification with the full-screen AlarmActivity, its media,
 * vibration and flashlight, until AlarmActivity sends STOP or SNOOZE.
 */
class AlarmService : Service() {
    override fun onBind(intent: Intent?) = null

    private var ringing: AlarmItem? = null
    private val handler = Handler(Looper.getMainLooper())   // fade-in and flashlight steps
    private var torchId: String? = null

    // Another playback taking over silences the alarm; the screen stays until Stop.
    private val stopLambda: () -> Unit = { runCatching { sharedPlayer?.pause() } }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> { finish(snooze = false); return START_NOT_STICKY }
            ACTION_SNOOZE -> { finish(snooze = true); return START_NOT_STICKY }
        }
        val id = intent?.getLongExtra(AlarmScheduler.EXTRA_ID, -1L) ?: -1L
        val item = AlarmStore.findEntry(this, id)?.takeIf { AlarmStore.isEntryActive(this, id) }
        // startForegroundService() requires startForeground() even for a start that is dropped.
        goForeground(item ?: ringing)
        if (item == null) {
            if (ringing == null) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
            return START_NOT_STICKY
        }
        stopRinging()
        ringing = item
        runCatching { startActivity(AlarmActivity.buildIntent(this, item, item.label)) }
        play(item)
        if (item.vibrate) {
            getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 600), 0))
        }
        if (item.flashlight) blinkTorch()
        // The start has rung: its next time is due.
        AlarmScheduler.rescheduleAll(this)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopRinging()
        super.onDestroy()
    }

    private fun goForeground(item: AlarmItem?) {
        val tr = Tr(AlarmStore.lang(this) == "en")
        val channel = ApiModelHelper.createChannel(CHANNEL_ID, tr.channelName, NotificationManager.IMPORTANCE_HIGH)
        channel.description = tr.channelDesc
        channel.setSound(null, null)   // the service plays the sound
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        val b = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(item?.label?.ifBlank { null } ?: tr.defaultLabel)
            .setContentText(tr.alarmRinging)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
        if (item != null) {
            val screen = PendingIntent.getActivity(this, 0, AlarmActivity.buildIntent(this, item, item.label),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            b.setFullScreenIntent(screen, true).setContentIntent(screen)
        }
        val n: Notification = b.build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ApiModelHelper.startForeground(this, NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    private fun play(item: AlarmItem) {
        val headphonesOnly = AlarmStore.isHeadphonesOnly(this)
        if (item.audioOff || (headphonesOnly && !headphonesConnected())) return
        val uri = when {
            item.kind == "image" -> item.extraUri.ifBlank { return }   // image: its optional sound
            item.kind != "text" && item.mediaUri.isNotBlank() -> item.mediaUri   // text: mediaUri is the text
            item.mediaUrl.isNotBlank() -> item.mediaUrl
            else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString()
        }
        val mb = MediaItem.Builder().setUri(Uri.parse(uri))
        if (!item.useFull && item.endSec > item.startSec) {
            mb.setClippingConfiguration(MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(item.startSec * 1000L).setEndPositionMs(item.endSec * 1000L).build())
        }
        val p = ExoPlayer.Builder(this).build()
        // The alarm stream also sounds on the speaker; headphones-only keeps to the media stream.
        p.setAudioAttributes(AudioAttributes.Builder()
            .setUsage(if (headphonesOnly) C.USAGE_MEDIA else C.USAGE_ALARM).build(), false)
        p.setWakeMode(C.WAKE_MODE_LOCAL)
        PlaybackCoordinator.takeOver(stopLambda)
        PlayerFx.setMediaWithLeadIn(this, p, mb.build(), item.repeat)
        p.playlistMetadata = MediaMetadata.Builder().setTitle(item.label).build()   // the main screen's running line, lead-in included
        val target = (item.volume / 100f).coerceIn(0f, 1f)
        p.volume = if (item.fadeSec > 0) 0f else target
        // Fade-in in 200 ms steps, e.g. fadeSec 3 -> 15 steps.
        val steps = item.fadeSec * 5
        var step = 0
        if (steps > 0) handler.post(object : Runnable {
            override fun run() {
                step++
                p.volume = target * step / steps
                if (step < steps) handler.postDelayed(this, 200)
            }
        })
        p.prepare()
        p.playWhenReady = true
        currentIsVideo = item.kind == "media" && item.isVideo
        sharedPlayer = p
    }

    private fun headphonesConnected(): Boolean {
        val outs = getSystemService(AudioManager::class.java)?.getDevices(AudioManager.GET_DEVICES_OUTPUTS) ?: return false
        return outs.any {
            it.type in setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLE_HEADSET)
        }
    }

    private fun blinkTorch() {
        val cm = getSystemService(CameraManager::class.java) ?: return
        val id = runCatching {
            cm.cameraIdList.firstOrNull { cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true }
        }.getOrNull() ?: return
        torchId = id
        var on = false
        handler.post(object : Runnable {
            override fun run() {
                on = !on
                runCatching { cm.setTorchMode(id, on) }
                handler.postDelayed(this, 500)
            }
        })
    }

    /** Ends sound, vibration and flashlight; the service itself keeps running. */
    private fun stopRinging() {
        handler.removeCallbacksAndMessages(null)
        torchId?.let { id -> runCatching { getSystemService(CameraManager::class.java)?.setTorchMode(id, false) } }
        torchId = null
        if (ringing?.vibrate == true) getSystemService(Vibrator::class.java)?.cancel()
        sharedPlayer?.let { PlaybackCoordinator.release(stopLambda); it.release() }
        sharedPlayer = null
        currentIsVideo = false
        ringing = null
    }

    private fun finish(snooze: Boolean) {
        val item = ringing
        stopRinging()
        if (snooze && item != null) AlarmScheduler.snooze(this, item)
        sendBroadcast(Intent(ACTION_DISMISS_UI).setPackage(packageName))
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    companion object {
        const val ACTION_STOP = "app.elnelin.retreatalarm.STOP"
        const val ACTION_SNOOZE = "app.elnelin.retreatalarm.SNOOZE"
        const val ACTION_DISMISS_UI = "app.elnelin.retreatalarm.DISMISS_UI"
        private const val CHANNEL_ID = "alarm_channel"
        private const val NOTIF_ID = 4711

        var sharedPlayer: ExoPlayer? by mutableStateOf(null)
        var currentIsVideo by mutableStateOf(false)
    }
}
