/*
 * Hosts a media player screen. The activity builds one ExoPlayer, registers its stop action with
 * PlaybackCoordinator, passes the player to MediaPlayerScreen, and releases all of it in
 * onDestroy. The screen lists audio and video files from Download/Retreat Alarm Clock, plus files
 * picked through the system document picker. Every way of starting a track (list tap,
 * previous/next, picker) goes through playIndex, which writes the shared Compose states and
 * reapplies the chosen volume, speed and loop flag to the player. copyIntoRetreatFolder and
 * retreatFolderTracks write to and read from that folder, through MediaStore on Android 10 and
 * later and through direct file access before that.
 */
package app.elnelin.retreatalarm

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import app.elnelin.retreatalarm.data.AlarmStore
import app.elnelin.retreatalarm.playback.PlaybackCoordinator
import app.elnelin.retreatalarm.playback.PlaybackKeepAlive
import app.elnelin.retreatalarm.ui.theme.RetreatAlarmClockTheme
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.FullscreenExit
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import app.elnelin.retreatalarm.playback.PlayerFx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class MediaPlayerActivity : ComponentActivity() {

    /**
     * Kept nullable so onDestroy can release it once and drop the reference; the screen itself
     * receives the non-null local p.
     */
    private var player: ExoPlayer? = null

    /* Stop-Lambda fürs PlaybackCoordinator (wird bei takeOver gesetzt). */
    private val stopLambda: () -> Unit = {
        runCatching { player?.pause() }
        finish()
    }

    /**
     * Builds the player before setContent, so the composable always gets a ready instance.
     * takeOver receives the same stopLambda object that onDestroy later passes to release.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        // The language flag is true only when AlarmStore.lang returns exactly "en"; any other
        // value gives false.
        val tr = Tr(AlarmStore.lang(ctx) == "en")

        // The 10 s increments govern seekBack and seekForward, which the PlayerView controller's
        // own rewind and fast-forward buttons use. The screen's 5 s buttons call seekTo directly
        // and ignore them.
        val p = ExoPlayer.Builder(ctx)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
        // Holds a partial CPU wake lock while playing, so playback continues with the screen off;
        // this needs the WAKE_LOCK permission.
        p.setWakeMode(C.WAKE_MODE_LOCAL)
        player = p
        /* Aktives Playback registrieren. */
        PlaybackCoordinator.takeOver(stopLambda)

        setContent {
            RetreatAlarmClockTheme {
                // The trailing lambda is onClose: the back buttons on the screen finish the
                // activity, which then runs the cleanup in onDestroy.
                MediaPlayerScreen(
                    player = p, context = ctx, tr = tr,
                ) { finish() }
            }
        }
    }

    /**
     * Unregisters stopLambda, stops PlaybackKeepAlive, then releases the player and clears the
     * field, so a later run of stopLambda only calls finish.
     */
    override fun onDestroy() {
        super.onDestroy()
        PlaybackCoordinator.release(stopLambda)
        PlaybackKeepAlive.stop(this)
        player?.release()
        player = null
    }
}

/**
 * Lowercase extensions that count as video. They decide the video flag in playIndex and the list
 * icon, and they are added to the audio extensions when the folder is scanned.
 */
private val VIDEO_EXTS = setOf("mp4", "m4v", "mkv", "webm", "3gp", "mov", "avi", "ts")
/**
 * Playback speeds offered in the menu, in ascending order. The screen stores an index into this
 * list, starting at 1.0f, which is index 8.
 */
private val SPEEDS = listOf(
    0.25f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f,
    1.3f, 1.5f, 1.75f, 2.0f, 2.5f, 3.0f
)

@Suppress("SpellCheckingInspection")
private fun speedText(s: Float): String {
    // ganze Zahlen ohne Nachkommastelle ("2×" statt "2,0×"); Dezimaltrenner als Komma
    val base = if (s == s.toInt().toFloat()) s.toInt().toString() else s.toString()
    // For example, 1.75f gives "1.75" and then "1,75×"; 3.0f gives "3" and then "3×"; 0.25f gives
    // "0,25×".
    return base.replace('.', ',') + "×"
}

/** kopiert die gewählte URI als Datei in Download/Retreat Alarm Clock/;
 *  gibt an, ob das Kopieren geklappt hat. */
internal fun copyIntoRetreatFolder(context: Context, uriStr: String, name: String): Boolean {
    // Any exception from the resolver or from file I/O turns into false through getOrDefault. The
    // explicit return false below leaves the whole function, not just the lambda.
    return runCatching {
        val uri = Uri.parse(uriStr)
        // Only the part after the last slash is used, so "music/track.mp3" becomes "track.mp3"; a
        // blank result falls back to "media".
        val display = name.substringAfterLast('/').ifBlank { "media" }
        // The MIME type is written to the MediaStore row only when the resolver reports one.
        val mime = context.contentResolver.getType(uri)
        // If openInputStream returns null, the use block is skipped and the elvis at its end
        // yields false.
        context.contentResolver.openInputStream(uri)?.use { input ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and later, the file is created as a new MediaStore Downloads row
                // whose RELATIVE_PATH names the folder, and the bytes go into the URI that insert
                // returns.
                val rel = Environment.DIRECTORY_DOWNLOADS + "/Retreat Alarm Clock"
                val v = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, display)
                    put(MediaStore.Downloads.RELATIVE_PATH, rel)
                    if (mime != null) put(MediaStore.Downloads.MIME_TYPE, mime)
                }
                // A null result from insert or from openOutputStream ends the function with false.
                val out = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v) ?: return false
                context.contentResolver.openOutputStream(out)?.use { input.copyTo(it) } ?: return false
            } else {
                @Suppress("DEPRECATION")
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Retreat Alarm Clock")
                dir.mkdirs()
                File(dir, display).outputStream().use { input.copyTo(it) }
            }
            // Reached only when one of the branches copied without returning early.
            true
        } ?: false
    }.getOrDefault(false)
}

/** aktuelle Audio-/Video-Dateien im Ordner Download/Retreat Alarm Clock/. */
internal fun retreatFolderTracks(context: Context): List<Track> {
    // Audio extensions plus VIDEO_EXTS. The check uses the lowercased text after the last dot, so
    // "Talk.MP3" is accepted and a name without a dot is skipped.
    val exts = setOf("mp3", "m4a", "aac", "wav", "ogg", "flac", "opus") + VIDEO_EXTS
    // Before Android 10, the folder is listed directly. A missing folder makes listFiles return
    // null, and that case and any exception both give an empty list.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        @Suppress("DEPRECATION")
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Retreat Alarm Clock")
        return runCatching {
            // Sorting by the lowercased name orders "b.mp3" before "C.mp3", regardless of case.
            dir.listFiles()?.filter { it.isFile && it.extension.lowercase() in exts }
                ?.sortedBy { it.name.lowercase() }
                ?.map { Track(it.name, Uri.fromFile(it).toString()) } ?: emptyList()
        }.getOrDefault(emptyList())
    }
    // Filled row by row inside runCatching, so if the query or cursor throws partway through, the
    // tracks collected so far are still returned.
    val out = ArrayList<Track>()
    runCatching {
        // The LIKE pattern matches any relative path ending in "Retreat Alarm Clock/", for example
        // "Download/Retreat Alarm Clock/"; rows come back sorted by display name, ascending.
        val cursor = context.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME),
            "relative_path LIKE ?", arrayOf("%Retreat Alarm Clock/"),
            "${MediaStore.Downloads.DISPLAY_NAME} ASC"
        )
        cursor?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.Downloads._ID)
            val nameCol = c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
            while (c.moveToNext()) {
                val name = c.getString(nameCol)
                if (name.substringAfterLast('.', "").lowercase() !in exts) continue
                // Each row becomes a content URI by appending its _ID to the Downloads collection,
                // so playback reads the file through the resolver rather than a file path.
                val tUri = ContentUris.withAppendedId(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(idCol)
                )
                out.add(Track(name, tUri.toString()))
            }
        }
    }
    return out
}

/**
 * Reads OpenableColumns.DISPLAY_NAME from the first row. A failing query, a missing column or an
 * empty cursor falls back to the URI's last path segment, and if that is null too, to "Datei".
 */
private fun displayName(context: Context, uri: Uri): String {
    return runCatching {
        context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && c.moveToFirst()) c.getString(idx) else null
        }
    }.getOrNull() ?: uri.lastPathSegment ?: "Datei"
}

@Composable
internal fun MediaPlayerScreen(
    player: ExoPlayer,
    context: Context,
    tr: Tr,
    onClose: () -> Unit
) {
    // Each state is created once and kept both as a MutableState object and as a delegated var.
    // The objects go to playIndex, MediaPlayerListener and copyTrack, so they write the same
    // values the UI reads. The folder is scanned only on first composition.
    val tracksState = remember { mutableStateOf(retreatFolderTracks(context)) }; var tracks by tracksState
    // -1 means no track is selected; previous/next and the copy button all check this index
    // against the list bounds.
    val currentState = remember { mutableIntStateOf(-1) }; var current by currentState
    val currentNameState = remember { mutableStateOf("") }; var currentName by currentNameState
    val isVideoState = remember { mutableStateOf(false) }; var isVideo by isVideoState
    val volumePctState = remember { mutableIntStateOf(100) }; var volumePct by volumePctState
    // Starts at index 8, the position of 1.0f in SPEEDS.
    val speedIdxState = remember { mutableIntStateOf(SPEEDS.indexOf(1.0f)) }; var speedIdx by speedIdxState
    val loopState = remember { mutableStateOf(false) }; var loop by loopState
    val copyingState = remember { mutableStateOf(false) }; var copying by copyingState
    // These three are read only inside this composable, so no MutableState object is kept for
    // them.
    var speedMenu by remember { mutableStateOf(false) }
    var fullscreen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Local shorthand that forwards to the top-level playIndex with all the shared states, so
    // every track start applies the same loop, volume and speed settings.
    fun playIndex(i: Int) = playIndex(context, player, tracksState, currentState, currentNameState, isVideoState, loopState, volumePctState, speedIdxState, i)

    // Listener einmalig anhängen; am Titelende geht es mit dem nächsten Titel weiter
    remember {
        player.addListener(MediaPlayerListener(context, loopState, currentState, tracksState, player,
            currentNameState, isVideoState, volumePctState, speedIdxState))
        // The remembered value is unused; remember only guards the addListener call, so
        // recomposition adds no further listeners.
        true
    }

    // A cancelled picker delivers null and changes nothing; the audio/video MIME filter is passed
    // when the picker is launched further down.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            runCatching {
                // Persisting read access can throw when the provider offers no persistable grant;
                // the failure is ignored and the file is still added and played.
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val name = displayName(context, uri)
            // Creates a new list so Compose sees the change, and passes true as the third Track
            // argument. The copy button further down shows only for tracks whose external flag is
            // set. Picking the same file again adds a second entry.
            tracks = tracks + Track(name, uri.toString(), true)
            // tracks already holds the new list here, so size - 1 is the index of the entry just
            // added.
            playIndex(tracks.size - 1)
        }
    }

    val accent = MaterialTheme.colorScheme.primary
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val panel = Color(0xFF5FB6E6)

    // großes Video: Vollbild gewählt oder Querformat, jeweils nur bei Videodateien
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // For example, a video in portrait with fullscreen off stays in the 200 dp card, while
    // landscape or the fullscreen button enlarges it; audio never does. The fullscreen flag is not
    // cleared when switching to audio, so the next video opens enlarged again.
    val bigVideo = (fullscreen || landscape) && isVideo
    // One PlayerView is created and bound to the player for the life of the screen, and the
    // AndroidView factory returns this same instance. Its next/previous buttons are hidden because
    // the screen provides its own.
    val playerView = remember {
        PlayerView(context).apply { this.player = player; useController = true; controllerAutoShow = true
            setShowNextButton(false); setShowPreviousButton(false) }
    }
    // im großen Video blendet sich die Steuerzeile nach kurzer Zeit aus, sonst bleibt sie stehen
    LaunchedEffect(bigVideo) {
        playerView.controllerShowTimeoutMs = if (bigVideo) 3500 else 0
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
        ) {
            if (!bigVideo) {
                // Kopfzeile – fällt beim großen Video weg, das Video rückt nach ganz oben
                Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 0.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose, modifier = Modifier.size(38.dp)) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, tr.close, tint = MaterialTheme.colorScheme.onBackground)
                    }
                    Text(tr.playerTitle, color = MaterialTheme.colorScheme.onBackground, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f))
                    // Platzhalter, damit der Titel mittig bleibt
                    Spacer(Modifier.width(38.dp))
                }
            }

            // In the big layout, weight(1f) gives the video all the height the hidden header and
            // controls leave free; otherwise the video sits in a 200 dp rounded card. The black
            // background comes after clip, so in the card it follows the rounded corners.
            Box(
                modifier = (
                    if (bigVideo) Modifier.fillMaxWidth().weight(1f)
                    else Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .height(200.dp)
                        .clip(RoundedCornerShape(18.dp))
                    ).background(Color.Black)
            ) {
                AndroidView(factory = { playerView }, modifier = Modifier.fillMaxSize())
                if (isVideo) {
                    // Shown only for videos. It flips fullscreen, which takes effect only through
                    // bigVideo.
                    IconButton(onClick = { fullscreen = !fullscreen },
                        modifier = Modifier.align(Alignment.TopEnd).padding(6.dp)
                            .background(Color(0x66000000), CircleShape).size(38.dp)) {
                        Icon(if (bigVideo) Icons.Outlined.FullscreenExit else Icons.Outlined.Fullscreen,
                            "Vollbild", Modifier.size(22.dp), tint = Color.White)
                    }
                }
                if (bigVideo) {
                    // The header with its back button is hidden in the big layout, so this overlay
                    // provides onClose instead.
                    IconButton(onClick = onClose,
                        modifier = Modifier.align(Alignment.TopStart).padding(6.dp)
                            .background(Color(0x66000000), CircleShape).size(38.dp)) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, tr.close, Modifier.size(22.dp), tint = Color.White)
                    }
                }
            }

            if (!bigVideo) {
            Column(modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {

                // Before any track has played, currentName is blank and the pick prompt is shown
                // instead.
                val track = if (currentName.isBlank()) tr.playerPick else currentName
                Text(
                    track,
                    color = muted, fontSize = 14.sp, textAlign = TextAlign.Center,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Steuerzeile: vorheriger Titel, 5 s zurück, Loop, 5 s vor, nächster Titel
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Does nothing at index 0 or while no track is chosen (-1).
                        OutlinedIconButton(modifier = Modifier.size(40.dp),
                            onClick = { if (current > 0) playIndex(current - 1) }) {
                            ComposableSingletonsMediaPlayerActivityKt.previousTrackIcon()
                        }
                        // Jumps back 5 s, clamped at 0; for example, at position 3200 ms it seeks
                        // to 0.
                        OutlinedIconButton(modifier = Modifier.size(40.dp),
                            onClick = {
                                player.seekTo((player.currentPosition - 5_000L).coerceAtLeast(0L))
                            }) {
                            ComposableSingletonsMediaPlayerActivityKt.replay5Icon()
                        }
                        // The loop flag flips at once and is passed to setMediaWithLeadIn on the
                        // next playIndex call. The repeat mode of the player is changed here only
                        // when its current media item index is 1 or higher.
                        OutlinedIconButton(modifier = Modifier.size(40.dp),
                            colors = if (loop) IconButtonDefaults.outlinedIconButtonColors(containerColor = accent, contentColor = MaterialTheme.colorScheme.onPrimary) else IconButtonDefaults.outlinedIconButtonColors(),
                            onClick = {
                                loop = !loop
                                if (player.currentMediaItemIndex >= 1) {
                                    player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                                }
                            }) {
                            Icon(Icons.Outlined.Repeat, if (loop) tr.loopOn else tr.loopOff, Modifier.size(20.dp))
                        }
                        OutlinedIconButton(modifier = Modifier.size(40.dp),
                            onClick = { player.seekTo(player.currentPosition + 5_000L) }) {
                            ComposableSingletonsMediaPlayerActivityKt.forward5Icon()
                        }
                        // With no track chosen (-1) and a non-empty list, -1 < size - 1 holds, so
                        // this starts the first track. On the last track, or with an empty list,
                        // it does nothing.
                        OutlinedIconButton(modifier = Modifier.size(40.dp),
                            onClick = { if (current < tracks.size - 1) playIndex(current + 1) }) {
                            ComposableSingletonsMediaPlayerActivityKt.nextTrackIcon()
                        }
                    }

                    // Tempo
                    Box {
                        OutlinedButton(onClick = { speedMenu = true },
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) {
                            Icon(Icons.Outlined.Speed, null, Modifier.size(16.dp))
                            Spacer(Modifier.width(4.dp))
                            Text(speedText(SPEEDS[speedIdx]), fontSize = 13.sp)
                        }
                        DropdownMenu(expanded = speedMenu, onDismissRequest = { speedMenu = false }) {
                            // Choosing an entry sets the player speed right away and stores its
                            // index, which playIndex reapplies to every later track; the current
                            // entry gets a check mark.
                            SPEEDS.forEachIndexed { i, s ->
                                DropdownMenuItem(text = { Text(speedText(s) + if (i == speedIdx) "   ✓" else "") }, onClick = {
                                    speedIdx = i; player.setPlaybackSpeed(s); speedMenu = false
                                })
                            }
                        }
                    }
                }
                // Lautstärke
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Outlined.VolumeUp, null, Modifier.size(20.dp), tint = muted)
                    // Slider values are truncated to whole percent, so 72.9 becomes 72, which maps
                    // to player volume 0.72; playIndex reapplies the same percentage on every new
                    // track.
                    Slider(value = volumePct.toFloat(),
                        onValueChange = { volumePct = it.toInt(); player.volume = (volumePct / 100f).coerceIn(0f, 1f) },
                        valueRange = 0f..100f, modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                        colors = SliderDefaults.colors(thumbColor = panel, activeTrackColor = panel, inactiveTrackColor = Color(0xFFCFCFCF)))
                    Text("$volumePct%", color = muted, fontSize = 13.sp, textAlign = TextAlign.End,
                        modifier = Modifier.width(44.dp))
                }

                OutlinedButton(onClick = { pickLauncher.launch(arrayOf("audio/*", "video/*")) },
                    modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Outlined.FolderOpen, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(tr.playerPickDevice)
                }

                // extern geöffnete Datei in den Retreat-Ordner übernehmen
                if (current in tracks.indices && tracks[current].external) {
                    // Appears only while the playing track came from the picker. copying is set
                    // before the coroutine starts, so the button is disabled at once and shows "…"
                    // while copying stays true.
                    val ext = tracks[current]
                    OutlinedButton(
                        onClick = {
                            copying = true
                            scope.launch(Dispatchers.Main) {
                                // copyTrack receives the copying, track-list and current-index
                                // state objects rather than their values.
                                copyTrack(context, tr, ext, copyingState, tracksState, currentState)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !copying
                    ) {
                        Icon(Icons.Outlined.Download, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(if (copying) "…" else tr.copyToRetreatFolder)
                    }
                }

                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(tr.playerSearch, fontSize = 14.sp) },
                    leadingIcon = ComposableSingletonsMediaPlayerActivityKt.searchIcon,
                    trailingIcon = {
                        if (query.isNotEmpty()) {
                            IconButton(onClick = { query = "" }) { ComposableSingletonsMediaPlayerActivityKt.clearSearchIcon() }
                        }
                    },
                    singleLine = true
                )

                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                        // Trimmed, case-insensitive substring filter. withIndex keeps each track's
                        // position in the full list, so with tracks [a.mp3, b.mp4] and query " b",
                        // only (1, b.mp4) is shown, and tapping it plays index 1.
                        val q = query.trim()
                        val shown = tracks.withIndex().filter { q.isBlank() || it.value.name.contains(q, ignoreCase = true) }
                        // Shown both when the folder is empty and when no name matches the query.
                        if (shown.isEmpty()) {
                            Text(tr.playerEmpty, color = muted, fontSize = 13.sp, modifier = Modifier.padding(8.dp))
                        }
                        shown.forEach { (i, t) ->
                            val isCurrent = i == current
                            // Uses the same extension test as playIndex, so the icon matches the
                            // layout the track would get.
                            val video = VIDEO_EXTS.contains(t.name.substringAfterLast('.', "").lowercase())
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(10.dp))
                                    .then(if (isCurrent) Modifier.background(MaterialTheme.colorScheme.surfaceVariant) else Modifier)
                                    .clickable { playIndex(i) }
                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The playing track always shows the play icon in the accent
                                // colour, whatever its type.
                                Icon(
                                    if (isCurrent) Icons.Filled.PlayArrow
                                    else if (video) Icons.Outlined.Movie
                                    else Icons.Outlined.MusicNote,
                                    null, Modifier.size(24.dp), tint = if (isCurrent) accent else panel
                                )
                                Spacer(Modifier.width(10.dp))
                                Text(t.name, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp,
                                    fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
            }
        }
    }
}

/** Plays track i of tracks, like the screen's own playIndex, on the screen's states. */
internal fun playIndex(
    context: Context, player: ExoPlayer, tracks: MutableState<List<Track>>, index: MutableIntState,
    currentName: MutableState<String>, currentIsVideo: MutableState<Boolean>, loop: MutableState<Boolean>,
    vol: MutableIntState, speedIdx: MutableIntState, i: Int,
) {
    // Out-of-range indices, including -1, return before any state or player change.
    if (i !in tracks.value.indices) return
    // The UI states are updated first, so title, highlight and video layout switch together with
    // the new media.
    index.intValue = i; currentName.value = tracks.value[i].name
    currentIsVideo.value = VIDEO_EXTS.contains(
        tracks.value[i].name.substringAfterLast('.', "").lowercase()
    )
    // The current loop flag is passed along when the media item is set.
    PlayerFx.setMediaWithLeadIn(context, player, MediaItem.fromUri(Uri.parse(tracks.value[i].uri)), loop.value)
    player.prepare()
    // Volume and speed are applied after prepare from the screen's current values; for example, 50
    // % and index 8 give volume 0.5 and speed 1.0.
    player.volume = (vol.intValue / 100f).coerceIn(0f, 1f)
    player.setPlaybackSpeed(SPEEDS[speedIdx.intValue])
    player.playWhenReady = true
    // PlaybackKeepAlive is started with the track name for every track played; the activity's
    // onDestroy stops it.
    PlaybackKeepAlive.start(context, tracks.value[i].name)
}
