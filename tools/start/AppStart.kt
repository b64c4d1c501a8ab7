// The README's start command: runs the app in its host, Robolectric. It launches one of the app's
// activities (MainActivity unless -Dactivity names another) with the intent extras given as
// -Dextras="key=value;key=value", prints the texts on screen and writes a screenshot PNG.
package app.elnelin.retreatalarm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.elnelin.retreatalarm.stubs.MediaStoreStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // A missing or blank -Dactivity falls back to MainActivity; the name is resolved inside
        // this package, and an unknown name makes Class.forName throw, failing the run.
        val name = System.getProperty("activity")?.ifBlank { null } ?: "MainActivity"
        val intent = Intent(ctx, Class.forName("app.elnelin.retreatalarm.$name"))
        System.getProperty("extras").orEmpty().split(';').filter { '=' in it }.forEach {
            // The limit of 2 keeps later '=' in the value, so "k=a=b" puts "a=b" under k; the
            // filter above guarantees both parts exist.
            val (k, v) = it.split('=', limit = 2)
            // Order decides the type: "true" becomes a Boolean, "7L" a Long 7, "3" an Int 3, and
            // anything else such as "x" stays a String.
            when {
                v == "true" || v == "false" -> intent.putExtra(k, v.toBoolean())
                v.endsWith("L") && v.dropLast(1).toLongOrNull() != null -> intent.putExtra(k, v.dropLast(1).toLong())
                v.toIntOrNull() != null -> intent.putExtra(k, v.toInt())
                else -> intent.putExtra(k, v)
            }
        }
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes()
            // Compose gives the first text field focus and scrolls to it: back to the top.
            scenario.onActivity { it.window.decorView.findFocus()?.clearFocus() }
            // Matches the first node with any text and scrolls it into view; runCatching ignores
            // the case where no node matches or it cannot scroll.
            runCatching { compose.onAllNodes(hasText("", substring = true))[0].performScrollTo() }
            println("---- texts on screen ($name) ----")
            roots.forEach { printTexts(it) }
            // The screenshot path comes from -Dshot, defaulting to target/screenshot.png relative
            // to the working directory.
            val out = File(System.getProperty("shot")?.ifBlank { null } ?: "target/screenshot.png").absoluteFile
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the laid-out decor view's pixel size, so it captures the whole
                // window, not only the Compose content.
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("---- screenshot: $out ----")
        }
    }

    private fun printTexts(node: SemanticsNode) {
        // Text nodes can hold several strings, each printed on its own line; editable field
        // contents are bracketed to tell them apart.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        // Recurses depth-first, so texts print in tree order.
        node.children.forEach { printTexts(it) }
    }
}
