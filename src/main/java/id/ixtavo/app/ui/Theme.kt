/*
 * Defines a small color palette and a light Material 3 color scheme built from it, which
 * IxtavoTheme applies to its content.
 */
package id.ixtavo.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val navy = Color(0xFF102A43)
val teal = Color(0xFF00A896)
val mint = Color(0xFFE6F7F4)
val canvas = Color(0xFFF6F8FB)
val danger = Color(0xFFE5484D)

/**
 * Roles not set here, such as onSecondary, keep the lightColorScheme defaults.
 */
private val colors = lightColorScheme(
    primary = teal,
    onPrimary = Color.White,
    secondary = navy,
    background = canvas,
    surface = Color.White,
    onSurface = navy,
    error = danger,
)

@Composable
fun IxtavoTheme(content: @Composable () -> Unit) {
    // MaterialTheme.typography reuses the enclosing theme's typography, so only the colors change.
    MaterialTheme(colorScheme = colors, typography = MaterialTheme.typography, content = content)
}
