/*
 * Shows a full-screen alarm over the lock screen. buildIntent packs an AlarmItem into intent
 * extras, and onCreate or onNewIntent passes the intent to render, which reads the extras back and
 * installs the Compose AlarmScreen. The Stop and Snooze actions send an action to AlarmService and
 * then finish; a dismiss-UI broadcast from the service also closes the screen. AlarmScreen plays
 * media through the service's shared player, shows an image or text read from a content URI, or
 * handles a link. A YouTube link plays inline in a WebView; any other link is opened once per
 * alarm in another app.
 */
package app.elnelin.retreatalarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import app.elnelin.retreatalarm.alarm.AlarmScheduler
import app.elnelin.retreatalarm.alarm.AlarmService
import app.elnelin.retreatalarm.data.AlarmItem
import app.elnelin.retreatalarm.data.AlarmStore
import app.elnelin.retreatalarm.ui.theme.RetreatAlarmClockTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Snooze
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class AlarmActivity : ComponentActivity() {

    companion object {
        /**
         * These keys are written by buildIntent and read by render, so a renamed key must change
         * in both places or the value silently falls back to its default.
         */
        const val EXTRA_LABEL = "alarm_label"
        const val EXTRA_SNOOZE_ON = "alarm_snooze_on"
        const val EXTRA_KIND = "alarm_kind"
        const val EXTRA_DISPLAY_SEC = "alarm_display_sec"
        const val EXTRA_LINK = "alarm_link"
        const val EXTRA_MEDIA_URI = "alarm_media_uri"

        /**
         * The label is passed separately instead of being taken from item. FLAG_ACTIVITY_NEW_TASK
         * lets the activity be started from a context that is not an activity, and CLEAR_TASK with
         * it clears the existing task first.
         */
        fun buildIntent(context: Context, item: AlarmItem, label: String): Intent =
            Intent(context, AlarmActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra(AlarmScheduler.EXTRA_ID, item.id)
                putExtra(EXTRA_LABEL, label)
                putExtra(EXTRA_SNOOZE_ON, item.snooze)
                // Any extra that is absent reads back in render as a default: false for snooze,
                // "media" for kind, 0 seconds, and empty strings for the link and media URI.
                putExtra(EXTRA_KIND, item.kind)
                putExtra(EXTRA_DISPLAY_SEC, item.displaySec)
                putExtra(EXTRA_LINK, item.linkUrl)
                putExtra(EXTRA_MEDIA_URI, item.mediaUri)
            }
    }

    /**
     * Stops the automatic link opening from running more than once for the same alarm; render
     * resets it for each alarm it accepts.
     */
    private var linkOpened = false
    private var handledId: Long = Long.MIN_VALUE   // dedupe onCreate/onNewIntent double delivery

    // Close the alarm screen when a dismiss-UI broadcast arrives.
    private val dismissReceiver = object : BroadcastReceiver() {
        // Registered in onCreate and removed in onDestroy, so it closes the screen only while this
        // instance exists.
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lock-screen and screen-on settings are applied before any content is set.
        showOverLockscreen()
        ContextCompat.registerReceiver(
            this,
            dismissReceiver,
            IntentFilter(AlarmService.ACTION_DISMISS_UI),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // isNew is false here, so the first delivery always renders even when its id matches
        // handledId.
        render(intent, isNew = false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws if the receiver is not registered; runCatching absorbs that.
        runCatching { unregisterReceiver(dismissReceiver) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later calls to getIntent return this delivery and not
        // the one that created the activity.
        setIntent(intent)
        render(intent, isNew = true)
    }

    private fun render(intent: Intent, isNew: Boolean) {
        // A missing id reads as -1.
        val alarmId = intent.getLongExtra(AlarmScheduler.EXTRA_ID, -1)
        // Repeated deliveries are skipped. For example, if onCreate renders id 5, a later
        // onNewIntent with id 5 returns here, while id 6 renders again. Two deliveries that both
        // lack an id both read -1, so the second one is dropped.
        if (isNew && alarmId == handledId) return
        handledId = alarmId
        linkOpened = false

        // Tr gets true only when the stored language is exactly "en"; any other value selects the
        // other strings.
        val tr = Tr(AlarmStore.lang(this) == "en")
        val label = intent.getStringExtra(EXTRA_LABEL)?.takeIf { it.isNotBlank() }
            ?: tr.defaultLabel
        // The time is formatted once per render, so the clock shown on screen does not advance
        // while the alarm is displayed.
        val now = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        val snoozeOn = intent.getBooleanExtra(EXTRA_SNOOZE_ON, false)
        val kind = intent.getStringExtra(EXTRA_KIND) ?: "media"
        val displaySec = intent.getIntExtra(EXTRA_DISPLAY_SEC, 0)
        val link = intent.getStringExtra(EXTRA_LINK).orEmpty()
        val mediaUri = intent.getStringExtra(EXTRA_MEDIA_URI).orEmpty()

        setContent {
            RetreatAlarmClockTheme {
                // Keyed on link so the callback follows the current URL. force = true bypasses the
                // once-only guard, so the button can reopen the link after the automatic open.
                val onOpenLink = remember(link) { { openLink(link, force = true) } }
                // These have no key because they capture only the activity. The service receives
                // the action before the activity finishes.
                val onStop = remember {
                    {
                        sendServiceAction(AlarmService.ACTION_STOP)
                        finish()
                    }
                }
                val onSnooze = remember {
                    {
                        sendServiceAction(AlarmService.ACTION_SNOOZE)
                        finish()
                    }
                }
                // Opens the link once per alarm; a YouTube link plays in the screen instead.
                if (kind == "link" && youtubeId(link) == null) LaunchedEffect(link) { openLink(link, force = false) }
                AlarmScreen(
                    label = label,
                    timeText = now,
                    snoozeOn = snoozeOn,
                    kind = kind,
                    displaySec = displaySec,
                    linkUrl = link,
                    mediaUri = mediaUri,
                    tr = tr,
                    onOpenLink = onOpenLink,
                    onStop = onStop,
                    onSnooze = onSnooze,
                )
            }
        }
    }

    private fun openLink(url: String, force: Boolean) {
        // A blank URL does nothing, whether or not force is set.
        if (url.isBlank()) return
        if (!force && linkOpened) return
        // The flag is set before the launch attempt, so a failed launch still counts as opened and
        // is not retried automatically; only the button retries it.
        linkOpened = true
        // runCatching swallows any failure to start the viewer, such as there being no app that
        // can handle the URI.
        runCatching {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    private fun sendServiceAction(action: String) {
        // The action reaches the running AlarmService through startService; the activity waits for
        // no reply.
        startService(Intent(this, AlarmService::class.java).setAction(action))
    }

    private fun showOverLockscreen() {
        // On API 27 and above the activity methods are used. The window flags below are added on
        // every version, and FLAG_KEEP_SCREEN_ON keeps the display on for as long as this window
        // is visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        )
    }
}

// Extracts the video id from the common YouTube URL forms; null if none is found.
internal fun youtubeId(url: String): String? {
    val u = url.trim()
    val id = when {
        "youtu.be/" in u -> u.substringAfter("youtu.be/").substringBefore("?").substringBefore("&")
        "watch?v=" in u -> u.substringAfter("watch?v=").substringBefore("&")
        "/embed/" in u -> u.substringAfter("/embed/").substringBefore("?").substringBefore("&")
        "/shorts/" in u -> u.substringAfter("/shorts/").substringBefore("?").substringBefore("&")
        else -> ""
    }
    return id.takeIf { it.isNotBlank() }
}

// Page embedding the YouTube iframe player: starts muted, then unmutes once ready.
private fun youtubeHtml(id: String): String = """
<!DOCTYPE html><html><head>
<meta name="viewport" content="width=device-width, initial-scale=1">
<style>html,body{margin:0;padding:0;height:100%;background:#000;overflow:hidden}#p{width:100%;height:100%}</style>
</head><body>
<div id="p"></div>
<script src="https://www.youtube.com/iframe_api"></script>
<script>
var player;
function onYouTubeIframeAPIReady(){
  console.log('RAC api-ready');
  player=new YT.Player('p',{
    videoId:'$id',
    playerVars:{autoplay:1,mute:1,playsinline:1,controls:1,rel:0,fs:1,enablejsapi:1},
    events:{
      onReady:function(e){ console.log('RAC onReady'); e.target.playVideo(); setTimeout(function(){ try{e.target.unMute(); e.target.setVolume(100); console.log('RAC unmuted');}catch(x){console.log('RAC unmute-err '+x);} },700); },
      onStateChange:function(e){ console.log('RAC state '+e.data); if(e.data==1){ try{player.unMute(); player.setVolume(100);}catch(x){} } },
      onError:function(e){ console.log('RAC error '+e.data); }
    }
  });
}
setTimeout(function(){ if(!window.YT){ console.log('RAC YT-not-loaded'); } },4000);
</script></body></html>
""".trimIndent()

/**
 * sharedPlayer and currentIsVideo are plain reads taken during composition. The media section
 * appears only if the service had a player at that moment.
 */
@Composable
fun AlarmScreen(label: String, timeText: String, snoozeOn: Boolean, kind: String, displaySec: Int, linkUrl: String, mediaUri: String, tr: Tr, onOpenLink: () -> Unit, onStop: () -> Unit, onSnooze: () -> Unit) {
    val player = AlarmService.sharedPlayer
    val isVideo = AlarmService.currentIsVideo
    // Toggled by the size button; when true the player box is 460dp tall whatever the media type.
    var bigPlayer by remember { mutableStateOf(false) }
    val ctx = androidx.compose.ui.platform.LocalContext.current
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().verticalScroll(androidx.compose.foundation.rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(24.dp))
            Text(timeText, fontSize = 56.sp, color = Color(0xFFC9A961))
            Spacer(Modifier.height(8.dp))
            Text(label, color = MaterialTheme.colorScheme.onBackground, fontSize = 20.sp, textAlign = TextAlign.Center)
            if (kind == "image") {
                // Decoded once per URI and at full resolution. A parse failure, a null stream or
                // an undecodable file all leave bmp null, and then no image is drawn.
                val bmp = remember(mediaUri) {
                    runCatching { ctx.contentResolver.openInputStream(Uri.parse(mediaUri))?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
                }
                Spacer(Modifier.height(12.dp))
                if (bmp != null) {
                    Image(bmp.asImageBitmap(), null, modifier = Modifier.fillMaxWidth().height(360.dp))
                }
                // Keyed on Unit, so the timer starts once when this branch enters composition. For
                // example, displaySec = 30 waits 30000 ms and then calls onStop, which stops the
                // service and finishes. A value of 0 or less leaves the screen open until the user
                // acts.
                LaunchedEffect(Unit) {
                    if (displaySec > 0) {
                        // The Int is multiplied by a Long literal, so the product is computed as a
                        // Long and large values do not overflow Int.
                        kotlinx.coroutines.delay(displaySec * 1000L)
                        onStop()
                    }
                }
            }
            if (kind == "text") {
                // The whole file is read into memory; any failure, or a null stream, shows an
                // empty string instead.
                val text = remember(mediaUri) {
                    runCatching { ctx.contentResolver.openInputStream(Uri.parse(mediaUri))?.bufferedReader()?.use { it.readText() } }.getOrNull() ?: ""
                }
                Spacer(Modifier.height(12.dp))
                Text(text, color = MaterialTheme.colorScheme.onBackground, fontSize = 18.sp)
                // Same auto-stop timer as the image branch, measured from when the text branch
                // enters composition.
                LaunchedEffect(Unit) {
                    if (displaySec > 0) {
                        kotlinx.coroutines.delay(displaySec * 1000L)
                        onStop()
                    }
                }
            }
            if (kind == "link") {
                // A YouTube link plays here; the activity opens other links, the button retries
                // through onOpenLink.
                youtubeId(linkUrl)?.let { id ->
                    AndroidView(factory = { c -> android.webkit.WebView(c).apply {
                        // JavaScript is required for the iframe API page. Turning off the
                        // user-gesture requirement lets the page's playVideo call start playback
                        // without a tap.
                        settings.javaScriptEnabled = true; settings.mediaPlaybackRequiresUserGesture = false
                        webChromeClient = android.webkit.WebChromeClient()
                        // The page is loaded with an https YouTube base URL instead of as a bare
                        // data URL, so it has that origin when the iframe API loads.
                        loadDataWithBaseURL("https://www.youtube.com", youtubeHtml(id), "text/html", "utf-8", null)
                    } }, modifier = Modifier.fillMaxWidth().height(220.dp), onRelease = { it.destroy() })
                }
                Spacer(Modifier.height(16.dp))
                // Shown for every link alarm, including one that plays inline.
                Text(tr.openBrowserNotif, color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Button(onClick = onOpenLink,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD3E9F7), contentColor = Color(0xFF0E0E0E))) { Text(tr.openLinkBtn) }
            }
            // Without a shared player the media controls are left out entirely, and only the time,
            // label and stop/snooze buttons remain.
            if (kind == "media" && player != null) {
                Spacer(Modifier.height(16.dp))
                // Fixed box height: thin bar for audio, 220dp for video, 460dp when enlarged.
                val boxH = if (bigPlayer) 460.dp else if (isVideo) 220.dp else 90.dp
                Box(modifier = Modifier.fillMaxWidth().height(boxH), contentAlignment = Alignment.TopStart) {
                    AndroidView(
                        factory = { c ->
                            PlayerView(c).apply {
                                this.player = player
                                useController = true
                                controllerAutoShow = true
                                // The controls hide 3.5 seconds after the last interaction and
                                // reappear on touch.
                                controllerShowTimeoutMs = 3500
                                controllerHideOnTouch = true
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                }
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = { bigPlayer = !bigPlayer }) { Text(if (bigPlayer) tr.smallPlayer else tr.bigPlayer) }
                Spacer(Modifier.height(12.dp))
                // Starts at 1 on screen whatever speed the player actually has; each button
                // updates both the label and the player.
                var speed by remember { mutableFloatStateOf(1f) }
                Text(tr.speedLabel(speed), fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Five preset speeds; there is no way to choose a value in between.
                    for (sp in listOf(0.75f, 1f, 1.25f, 1.5f, 2f)) {
                        OutlinedButton(onClick = { speed = sp; player.setPlaybackSpeed(sp) },
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)) {
                            Text("${sp}×", fontSize = 12.sp)
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Seeds the slider from the player's volume, which runs from 0 to 1. For example,
                // 0.8 becomes 80, and any value outside the range is clamped to 0..100.
                var volPct by remember { mutableIntStateOf((player.volume * 100f).toInt().coerceIn(0, 100)) }
                Text(tr.volumeLabel(volPct), fontSize = 13.sp)
                Slider(
                    value = volPct.toFloat(),
                    onValueChange = { volPct = it.toInt(); player.volume = (volPct / 100f).coerceIn(0f, 1f) },
                    valueRange = 0f..100f,
                    colors = SliderDefaults.colors(
                        thumbColor = Color(0xFF5FB6E6), activeTrackColor = Color(0xFF5FB6E6),
                        inactiveTrackColor = Color(0xFFCFCFCF)
                    )
                )
            }
            Spacer(Modifier.height(24.dp))
            // Stop is always present; the snooze button appears only when the alarm enables it.
            Button(onClick = onStop, modifier = Modifier.fillMaxWidth().height(64.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD3E9F7), contentColor = Color(0xFF0E0E0E))) {
                Icon(Icons.Outlined.Stop, null, modifier = Modifier.size(24.dp))
                Spacer(Modifier.width(8.dp))
                Text(tr.alarmStop, fontSize = 20.sp)
            }
            if (snoozeOn) {
                Spacer(Modifier.height(14.dp))
                OutlinedButton(onClick = onSnooze, modifier = Modifier.fillMaxWidth().height(64.dp)) {
                    Icon(Icons.Outlined.Snooze, null, modifier = Modifier.size(22.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(tr.alarmSnooze, fontSize = 20.sp)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
