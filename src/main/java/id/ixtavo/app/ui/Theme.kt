package id.ixtavo.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Navy = Color(0xFF102A43)
val Teal = Color(0xFF00A896)
val Mint = Color(0xFFE6F7F4)
val Canvas = Color(0xFFF6F8FB)
val Danger = Color(0xFFE5484D)

/**
 * Roles not set here keep the Material 3 light defaults.
 */
private val colors = lightColorScheme(
    primary = Teal,
    onPrimary = Color.White,
    secondary = Navy,
    background = Canvas,
    surface = Color.White,
    onSurface = Navy,
    error = Danger,
)

@Composable
fun IxtavoTheme(content: @Composable () -> Unit) {
    // Typography is read from any enclosing MaterialTheme, or Material 3 defaults at the root.
    MaterialTheme(colorScheme = colors, typography = MaterialTheme.typography, content = content)
}
