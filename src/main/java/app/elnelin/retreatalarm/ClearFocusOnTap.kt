/*
 * A pointer-input handler that watches for taps on the element it is attached to and asks the
 * given FocusManager to clear focus on each tap.
 */
package app.elnelin.retreatalarm

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Clears the editor's focus when the user taps the area.
internal class ClearFocusOnTap(
    private val editorFocus: FocusManager,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Passing force = false lets a focused element that refuses to give up focus keep it.
        detectTapGestures(
            onTap = {
                editorFocus.clearFocus(force = false)
            }
        )
    }
}
