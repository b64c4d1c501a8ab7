package app.elnelin.retreatalarm

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.elnelin.retreatalarm.data.AlarmItem
import kotlinx.coroutines.CoroutineScope

/**
 * The editor's state for one start: every field of the [AlarmItem] being edited plus the
 * editor's own busy flags. The ...State values are handed to the helpers that take MutableState.
 */
internal class AlarmSettings(
    val context: Context,
    val scope: CoroutineScope,
    val item: AlarmItem = AlarmItem(
        id = System.currentTimeMillis(), label = "", hour = 7, minute = 0,
        days = List(7) { true }, enabled = true),
    val ytBusyState: MutableState<String> = mutableStateOf(""),
) {
    var ytBusy by ytBusyState
    var ytUrl by mutableStateOf("")
    var ytSmall by mutableStateOf(true)
    val copyingState = mutableStateOf(false)
    var copying by copyingState
    val copyPercentState = mutableIntStateOf(-1)

    var label by mutableStateOf(item.label)
    var hour by mutableIntStateOf(item.hour)
    var minute by mutableIntStateOf(item.minute)
    val days = mutableStateListOf<Boolean>().apply { addAll(item.days) }
    var snoozeMin by mutableIntStateOf(item.snoozeMin)
    val mediaUriState = mutableStateOf(item.mediaUri)
    var mediaUri by mediaUriState
    val mediaNameState = mutableStateOf(item.mediaName)
    var mediaName by mediaNameState
    val isVideoState = mutableStateOf(item.isVideo)
    var isVideo by isVideoState
    val durationSecState = mutableIntStateOf(item.durationSec)
    var durationSec by durationSecState
    val useFullState = mutableStateOf(item.useFull)
    var useFull by useFullState
    val startSecState = mutableIntStateOf(item.startSec)
    var startSec by startSecState
    val endSecState = mutableIntStateOf(item.endSec)
    var endSec by endSecState
    var volume by mutableIntStateOf(item.volume)
    var fadeSec by mutableIntStateOf(item.fadeSec)
    var startDate by mutableStateOf(item.startDate)
    var vibrate by mutableStateOf(item.vibrate)
    var flashlight by mutableStateOf(item.flashlight)
    var audioOff by mutableStateOf(item.audioOff)
    var snooze by mutableStateOf(item.snooze)
    var repeat by mutableStateOf(item.repeat)
    val kindState = mutableStateOf(item.kind)
    var kind by kindState
    val linkUrlState = mutableStateOf(item.linkUrl)
    var linkUrl by linkUrlState
    var displaySec by mutableIntStateOf(item.displaySec)
    val extraUriState = mutableStateOf(item.extraUri)
    val extraNameState = mutableStateOf(item.extraName)

    /** The edited start; id, enabled and mediaUrl stay as they were. */
    fun toItem(): AlarmItem = item.copy(
        label = label, hour = hour, minute = minute, days = days.toList(), snoozeMin = snoozeMin,
        mediaUri = mediaUri, mediaName = mediaName, isVideo = isVideo, durationSec = durationSec,
        useFull = useFull, startSec = startSec, endSec = endSec, volume = volume, fadeSec = fadeSec,
        startDate = startDate, vibrate = vibrate, flashlight = flashlight, audioOff = audioOff,
        snooze = snooze, repeat = repeat, kind = kind, linkUrl = linkUrl, displaySec = displaySec,
        extraUri = extraUriState.value, extraName = extraNameState.value)
}
