/*
 * Holds the main activity's fixed Compose content pieces, mostly German labels, as properties of a
 * Kotlin object, so each lambda is built once when the object initializes and the same instance is
 * reused on every call. Most take a RowScope receiver, which fits row-scoped content slots such as
 * a Material 3 button's, while aboutTitle and closeCross take no receiver.
 */
package app.elnelin.retreatalarm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsMainActivityKt {
  internal val aboutTitle: @Composable () -> Unit = @Composable {
    Text("Über & Datenschutz")
  }

  internal val closeButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Schließen")
  }

  /**
   * The color is read from MaterialTheme when the lambda runs, so the cross follows whichever
   * theme encloses the call site.
   */
  internal val closeCross: @Composable () -> Unit = @Composable {
    Text(
      text = "✕",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      fontSize = 18.sp
    )
  }

  /**
   * ytSmallChosen and ytSmallOffered show the same text, as do the two "gut" variants, so callers
   * choose between them only by name.
   */
  internal val ytSmallChosen: @Composable RowScope.() -> Unit = @Composable {
    Text("klein")
  }

  internal val ytGoodOffered: @Composable RowScope.() -> Unit = @Composable {
    Text("gut")
  }

  internal val ytSmallOffered: @Composable RowScope.() -> Unit = @Composable {
    Text("klein")
  }

  internal val ytGoodChosen: @Composable RowScope.() -> Unit = @Composable {
    Text("gut")
  }

  internal val ytAudioButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("YouTube-Ton herunterladen")
  }

  internal val ytVideoButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("YouTube-Video herunterladen")
  }

  internal val retreatFolderButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    // With no content description, accessibility services skip this icon and the Text below names
    // the button, while the 6 dp spacer keeps icon and text apart in the row.
    Icon(
      imageVector = Icons.Outlined.FolderOpen,
      contentDescription = null,
      modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Retreat-Download-Ordner")
  }

  internal val clearDateLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("✕")
  }

  internal val minusLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("−")
  }

  internal val plusLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("＋")
  }
}
