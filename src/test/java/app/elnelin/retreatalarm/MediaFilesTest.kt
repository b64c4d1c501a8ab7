package app.elnelin.retreatalarm

import android.content.Context
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.elnelin.retreatalarm.data.AlarmStore
import app.elnelin.retreatalarm.data.RetreatDay
import app.elnelin.retreatalarm.stubs.MediaStoreStandIn
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.InetSocketAddress

@RunWith(AndroidJUnit4::class)
class MediaFilesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val served = mutableMapOf<String, ByteArray>()
    private val agents = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private fun url(p: String) = "http://127.0.0.1:${server.address.port}$p"
    private fun read(uri: String) = ctx.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }
    private fun names() = retreatFolderTracks(ctx).map { it.name }

    @Before fun setUp() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        server.createContext("/") { x ->
            agents += x.requestHeaders.getFirst("User-Agent")
            val body = served[x.requestURI.path]
            x.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { x.responseBody.write(it) }
            x.close()
        }
        server.start()
    }

    @After fun tearDown() = server.stop(0)

    @Test fun pickedFileIsCopiedIntoRetreatFolder() {
        val src = File(ctx.cacheDir, "x").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        val pcts = mutableListOf<Int>()
        val uri = ctx.copyToLocal(Uri.fromFile(src), "Talk.mp3") { pcts += it }!!
        assertTrue(pcts.size > 1 && pcts.last() == 100)
        assertArrayEquals(src.readBytes(), read(uri))
        assertEquals(listOf(Track("Talk.mp3", uri)), retreatFolderTracks(ctx))
    }

    @Test fun downloadToPublicFolder() {
        served["/a.mp3"] = ByteArray(200_000) { 7 }
        val pcts = mutableListOf<Int>()
        val uri = downloadUrlToPublic(ctx, url("/a.mp3"), "A.mp3", "audio/mpeg", "UA-1") { pcts += it }!!
        assertEquals(listOf("UA-1"), agents)
        assertTrue(pcts.size > 1 && pcts.last() == 100)
        assertArrayEquals(served["/a.mp3"], read(uri))
        assertNull(downloadUrlToPublic(ctx, url("/gone.mp3"), "B.mp3", "audio/mpeg", "UA-1") {})
        assertEquals(listOf("A.mp3"), names())
    }

    private fun plan(vararg m: String) = """{"days":[{"id":1,"name":"Tag A","entries":[""" +
        m.mapIndexed { i, f -> """{"id":${i + 2},"mediaName":"$f","mediaUrl":"${url("/$f")}"}""" }
            .joinToString(",") + """]},{"id":9,"name":"Tag B"}]}"""

    // Runs runRetreatImport as the main screen does and returns the status texts it showed.
    private fun load(path: String, days: SnapshotStateList<RetreatDay>): List<String> {
        val seen = mutableListOf<String>()
        val status = object : MutableState<String> {
            override var value = ""
                set(v) { check(Looper.myLooper() == Looper.getMainLooper()); seen += v; field = v }
            override fun component1() = value
            override fun component2(): (String) -> Unit = { value = it }
        }
        val job = CoroutineScope(Dispatchers.Main).launch {
            runRetreatImport(ctx, url(path), Tr(true), status, mutableStateOf(false), mutableStateOf(true), days)
        }
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return seen
    }

    @Test fun retreatLoadsByLink() {
        served["/a.mp3"] = byteArrayOf(1, 2, 3)
        served["/b.mp3"] = byteArrayOf(4, 5)
        served["/plan.json"] = plan("a.mp3", "b.mp3").replace(""""mediaName":"b.mp3",""", "").toByteArray()
        served["/broken.json"] = plan("a.mp3", "missing.mp3").toByteArray()
        val before = AlarmStore.exportJson(ctx)
        val days = mutableStateListOf<RetreatDay>()
        for (bad in listOf("/nope.json", "/broken.json")) {
            load(bad, days)
            assertEquals(Tr(true).importFailed, ShadowToast.getTextOfLatestToast())
        }
        assertEquals(before, AlarmStore.exportJson(ctx))
        assertTrue(days.isEmpty())

        val tr = Tr(true)
        assertEquals(listOf(tr.downloading(1, 2), tr.downloading(2, 2), ""), load("/plan.json", days))
        assertEquals(tr.importDone, ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Tag A", "Tag B"), days.map { it.name })
        assertEquals(listOf(listOf<Byte>(1, 2, 3), listOf<Byte>(4, 5)), days[0].entries.map { read(it.mediaUri).toList() })
        assertEquals(listOf("a.mp3", "b.mp3"), days[0].entries.map { it.mediaName })   // b's from its URL
    }

    @Test fun bundledTonesAreCopiedOnce() {
        copyStarterTones(ctx)
        copyStarterTones(ctx)
        assertEquals(listOf("Bell.wav", "Chime.wav", "Gong.wav"), names())
    }

    @Test fun kindFollowsMimeOrName() {
        assertEquals("image", detectKind("image/png", "a"))
        assertEquals("image", detectKind("application/octet-stream", "Foto.JPG"))
        assertEquals("text", detectKind("text/plain", "a"))
        assertEquals("text", detectKind("", "notes.txt"))
        assertEquals("media", detectKind("audio/mpeg", "a.mp3"))
    }

    @Test fun durationInWholeSeconds() {
        val uri = Uri.parse("content://media/external/downloads/1")
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ctx, uri), METADATA_KEY_DURATION, "42900")
        assertEquals(42, readDurationSec(ctx, uri))
        assertEquals(0, readDurationSec(ctx, Uri.parse("content://media/external/downloads/2")))
    }
}
