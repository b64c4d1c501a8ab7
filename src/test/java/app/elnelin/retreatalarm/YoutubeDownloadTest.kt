/*
 * Tests YoutubeExtract and the download paths against the local HTTP server started by
 * startYoutubeStandIn. Before each test, a fresh temporary folder gets Morning Bell.mp4 and
 * Gong.mp3, both holding the same 5000 bytes. YoutubeExtract.baseUrl is then pointed at the
 * server's port; after each test the server stops and the folder is deleted. Ids come from
 * youtubeId of a title, which is also how the server keys its files, and the download tests
 * register MediaStoreStandIn so the saved file can be read back.
 */
package app.elnelin.retreatalarm

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.elnelin.retreatalarm.stubs.MediaStoreStandIn
import app.elnelin.retreatalarm.stubs.startYoutubeStandIn
import app.elnelin.retreatalarm.stubs.youtubeId
import app.elnelin.retreatalarm.yt.YoutubeExtract
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class YoutubeDownloadTest {
    private val dir = Files.createTempDirectory("yt").toFile()
    /**
     * Values 0 to 4999 cast to Byte, which wrap around every 256; a truncated or reordered
     * download shows up in the array comparison.
     */
    private val bytes = ByteArray(5000) { it.toByte() }
    private val id = youtubeId("Morning Bell")
    private lateinit var server: HttpServer

    @Before fun start() {
        File(dir, "Morning Bell.mp4").writeBytes(bytes)
        File(dir, "Gong.mp3").writeBytes(bytes)
        // Port 0 lets the system choose a free port, which is read back from server.address on the
        // next line.
        server = startYoutubeStandIn(dir, 0)
        // baseUrl is a global on YoutubeExtract, so it has to be set before any resolve call in a
        // test.
        YoutubeExtract.baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    @After fun stop() {
        server.stop(0)
        dir.deleteRecursively()
    }

    @Test fun extractFindsIdAndPicksStreams() {
        // The short link with a query, the mobile watch link with extra parameters, the embed form
        // and the shorts form must all yield the same id. The assertion message names the link
        // that failed.
        for (link in listOf("https://youtu.be/$id?si=x", "https://m.youtube.com/watch?v=$id&feature=a",
                "https://www.youtube.com/embed/$id", "https://youtube.com/shorts/$id")) {
            assertEquals(link, "Morning Bell", YoutubeExtract.resolveAudio(link, true).title)
        }
        val link = "https://www.youtube.com/watch?v=$id"
        val small = YoutubeExtract.resolveAudio(link, true)
        val best = YoutubeExtract.resolveAudio(link, false)
        val video = YoutubeExtract.resolveVideo(link)
        // streamUrl ends in &itag=N, so the text after its first & is the itag. With true, the
        // lower-bitrate audio stream, 139, is picked; with false, the higher one, 140. The audio
        // mime for an mp4 source is audio/mp4, which gives the suffix m4a.
        assertEquals(listOf("itag=139", "audio/mp4", "m4a"), listOf(small.streamUrl.substringAfter('&'), small.mime, small.suffix))
        assertEquals("itag=140", best.streamUrl.substringAfter('&'))
        // resolveVideo picks itag 18, the only stream listed under formats with both picture and
        // sound, rather than the video-only 137.
        assertEquals(listOf("itag=18", "video/mp4", "mp4"), listOf(video.streamUrl.substringAfter('&'), video.mime, video.suffix))
        val gong = "https://youtu.be/${youtubeId("Gong")}"
        // For Gong.mp3 the server labels its audio streams audio/mpeg, and the suffix follows as
        // mp3.
        assertEquals("mp3", YoutubeExtract.resolveAudio(gong, false).suffix)
        // no id, an id the server doesn't know, no stream with picture and sound
        for (bad in listOf({ YoutubeExtract.resolveAudio("https://www.youtube.com/feed/library", false) },
                { YoutubeExtract.resolveAudio("https://youtu.be/AAAAAAAAAAA", false) },
                { YoutubeExtract.resolveVideo(gong) })) {
            // Each case only has to throw some Exception; its type is not checked.
            assertThrows(Exception::class.java) { bad() }
        }
    }

    @Test fun runYoutubeDownloadSelectsTheAudioOrKeepsTheEarlierOne() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The scope runs on the Main dispatcher. runBlocking waits for runYoutubeDownload itself,
        // and the main looper is idled after the successful run.
        val s = AlarmSettings(ctx, CoroutineScope(Dispatchers.Main))
        s.mediaName = "Alt"
        s.mediaUri = "content://old"
        s.ytUrl = "https://www.youtube.com/watch?v=AAAAAAAAAAA"
        runBlocking { s.runYoutubeDownload() }
        // The unknown id fails: the failure toast shows, and the earlier name and URI are kept.
        assertEquals("YouTube-Ton konnte nicht geladen werden.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Alt", "content://old"), listOf(s.mediaName, s.mediaUri))

        s.ytUrl = "https://www.youtube.com/watch?v=$id"
        runBlocking { s.runYoutubeDownload() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("YouTube-Ton geladen: Morning Bell", ShadowToast.getTextOfLatestToast())
        // On success, the name is the video title, kind is media and isVideo is false. mediaUri
        // opens through the content resolver to the same 5000 bytes.
        assertEquals(listOf("Morning Bell", "media", false), listOf(s.mediaName, s.kind, s.isVideo))
        assertArrayEquals(bytes, ctx.contentResolver.openInputStream(Uri.parse(s.mediaUri))!!.use { it.readBytes() })
    }

    @Test fun youtubeVideoDownloadSelectsTheVideo() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val s = AlarmSettings(ctx, CoroutineScope(Dispatchers.Main))
        runBlocking {
            // The settings' state holders are passed in one by one and receive the result, so
            // reading s afterwards sees the download.
            youtubeVideoDownload(ctx, "https://youtu.be/$id", s.scope, s.ytBusyState, s.copyingState, s.isVideoState,
                s.mediaNameState, s.mediaUriState, s.durationSecState, s.useFullState, s.startSecState, s.endSecState,
                s.kindState, s.linkUrlState)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("YouTube-Video geladen: Morning Bell", ShadowToast.getTextOfLatestToast())
        // The muxed stream serves the same Morning Bell file, so the saved bytes again equal the
        // original.
        assertEquals(listOf("Morning Bell", true), listOf(s.mediaName, s.isVideo))
        assertArrayEquals(bytes, ctx.contentResolver.openInputStream(Uri.parse(s.mediaUri))!!.use { it.readBytes() })
    }
}
