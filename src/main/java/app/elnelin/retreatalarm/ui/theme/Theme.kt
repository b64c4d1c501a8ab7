package app.elnelin.retreatalarm.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF2F6F8F), onPrimary = Color.White,
    background = Color(0xFFFAF8F3), onBackground = Color(0xFF1C1B1A),
    surface = Color(0xFFFFFFFF), onSurface = Color(0xFF1C1B1A),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF8CCBEA), onPrimary = Color(0xFF0E2A38),
    background = Color(0xFF121212), onBackground = Color(0xFFE8E6E1),
    surface = Color(0xFF1E1E1E), onSurface = Color(0xFFE8E6E1),
)

/** The app's Material3 theme: a light scheme by day, a dark one in night mode. */
@Composable
fun RetreatAlarmClockTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
