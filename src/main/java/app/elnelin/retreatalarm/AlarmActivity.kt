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
import app.elnelin.retreatalarm.alarm.AlarmService
import app.elnelin.retreatalarm.data.AlarmItem
import app.elnelin.retreatalarm.data.AlarmStore
import app.elnelin.retreatalarm.ui.theme.RetreatAlarmClockTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Full-screen alarm view, shown over the lock screen, with stop, snooze and link actions.
 */
class AlarmActivity : ComponentActivity() {

    companion object {
        const val EXTRA_LABEL = "alarm_label"
        const val EXTRA_SNOOZE_ON = "alarm_snooze_on"
        const val EXTRA_KIND = "alarm_kind"
        const val EXTRA_DISPLAY_SEC = "alarm_display_sec"
        const val EXTRA_LINK = "alarm_link"
        const val EXTRA_MEDIA_URI = "alarm_media_uri"

        fun buildIntent(context: Context, item: AlarmItem, label: String): Intent =
            Intent(context, AlarmActivity::class.java).apply {
                // NEW_TASK lets a non-Activity context start this; CLEAR_TASK replaces any alarm
                // screen already open.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // This key must match the one read back in render().
                putExtra("alarm_id", item.id)
                putExtra(EXTRA_LABEL, label)
                putExtra(EXTRA_SNOOZE_ON, item.snooze)
                putExtra(EXTRA_KIND, item.kind)
                putExtra(EXTRA_DISPLAY_SEC, item.displaySec)
                putExtra(EXTRA_LINK, item.linkUrl)
                putExtra(EXTRA_MEDIA_URI, item.mediaUri)
            }
    }

    private var linkOpened = false
    /**
     * Only onNewIntent is deduped; onCreate always renders. Intents without an id share -1 and
     * dedupe against each other.
     */
    private var handledId: Long = Long.MIN_VALUE   // dedupe onCreate/onNewIntent double delivery

    // Close the alarm screen when a dismiss-UI broadcast arrives.
    private val dismissReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOverLockscreen()
        // NOT_EXPORTED limits this receiver to broadcasts from this app.
        ContextCompat.registerReceiver(
            this,
            dismissReceiver,
            IntentFilter("app.elnelin.retreatalarm.DISMISS_UI"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        render(intent, isNew = false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws if the receiver is not registered; that error is ignored here.
        runCatching { unregisterReceiver(dismissReceiver) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() returning the latest alarm after recreation.
        setIntent(intent)
        render(intent, isNew = true)
    }

    private fun render(intent: Intent, isNew: Boolean) {
        val alarmId = intent.getLongExtra("alarm_id", -1)
        if (isNew && alarmId == handledId) return
        handledId = alarmId
        // Each new alarm may open its link again.
        linkOpened = false

        // Any stored language other than "en" gets the non-English strings.
        val tr = Tr(AlarmStore.lang(this) == "en")
        val label = intent.getStringExtra(EXTRA_LABEL)?.takeIf { it.isNotBlank() }
            ?: tr.defaultLabel
        // Captured once per render and not refreshed while the screen stays open.
        val now = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        val snoozeOn = intent.getBooleanExtra(EXTRA_SNOOZE_ON, false)
        val kind = intent.getStringExtra(EXTRA_KIND) ?: "media"
        val displaySec = intent.getIntExtra(EXTRA_DISPLAY_SEC, 0)
        val link = intent.getStringExtra(EXTRA_LINK).orEmpty()
        val mediaUri = intent.getStringExtra(EXTRA_MEDIA_URI).orEmpty()

        setContent {
            RetreatAlarmClockTheme {
                // Keyed on link so the callback follows a new intent's URL.
                val onOpenLink = remember(link) { { openLink(link, force = true) } }
                val onStop = remember {
                    {
                        // The service is told before the screen closes.
                        sendServiceAction("app.elnelin.retreatalarm.STOP")
                        finish()
                    }
                }
                val onSnooze = remember {
                    {
                        sendServiceAction("app.elnelin.retreatalarm.SNOOZE")
                        finish()
                    }
                }
                AlarmScreen(
                    label = label,
                    now = now,
                    snoozeOn = snoozeOn,
                    kind = kind,
                    displaySec = displaySec,
                    link = link,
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
        if (url.isBlank()) return
        // Without force, the link opens at most once per alarm; the button always forces.
        if (!force && linkOpened) return
        linkOpened = true
        // Failures are swallowed, such as no app handling the URL.
        runCatching {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    private fun sendServiceAction(action: String) {
        startService(Intent(this, AlarmService::class.java).setAction(action))
    }

    private fun showOverLockscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // Legacy flags are still added on every version.
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        )
    }
}
