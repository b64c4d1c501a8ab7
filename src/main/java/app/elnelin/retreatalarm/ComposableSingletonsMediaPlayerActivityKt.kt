/*
 * Keeps the media player's icon contents as properties of a Kotlin object, so each composable
 * lambda is created once and then reused. All six take no receiver and each draws one outlined
 * Material icon: four transport controls at 22 dp, a search glyph at 20 dp and a clear mark at 18
 * dp.
 */
package app.elnelin.retreatalarm

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Forward5
import androidx.compose.material.icons.outlined.Replay5
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMediaPlayerActivityKt {
  internal val previousTrackIcon: @Composable () -> Unit = @Composable {
    // Each transport icon sets a German content description, which accessibility services read out
    // for the icon.
    Icon(
      imageVector = Icons.Outlined.SkipPrevious,
      contentDescription = "Titel zurück",
      modifier = Modifier.size(22.dp)
    )
  }

  internal val replay5Icon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Outlined.Replay5,
      contentDescription = "5 Sekunden zurück",
      modifier = Modifier.size(22.dp)
    )
  }

  internal val forward5Icon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Outlined.Forward5,
      contentDescription = "5 Sekunden vor",
      modifier = Modifier.size(22.dp)
    )
  }

  internal val nextTrackIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Outlined.SkipNext,
      contentDescription = "Titel weiter",
      modifier = Modifier.size(22.dp)
    )
  }

  internal val searchIcon: @Composable () -> Unit = @Composable {
    // A null description marks the search icon as decorative, so accessibility services skip it,
    // unlike the clear icon below.
    Icon(
      imageVector = Icons.Outlined.Search,
      contentDescription = null,
      modifier = Modifier.size(20.dp)
    )
  }

  internal val clearSearchIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Outlined.Close,
      contentDescription = "Löschen",
      modifier = Modifier.size(18.dp)
    )
  }
}
