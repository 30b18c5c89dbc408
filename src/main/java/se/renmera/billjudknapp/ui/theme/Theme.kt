package se.renmera.billjudknapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Dark colour scheme: red primary, blue secondary, near-black background
 * and surface with light grey text on them.
 */
private val AppColors = darkColorScheme(
    primary            = Color(0xFFFF3B30),
    onPrimary          = Color.White,
    secondary          = Color(0xFF1565C0),
    onSecondary        = Color.White,
    background         = Color(0xFF111111),
    onBackground       = Color(0xFFF5F5F5),
    surface            = Color(0xFF1B1B1B),
    onSurface          = Color(0xFFF5F5F5),
)

/**
 * Always dark: the system light or dark setting is never read, so every screen inside gets
 * AppColors.
 */
@Composable
fun BilLjudknappTheme(content: @Composable () -> Unit) {
    // Only colours are set here; typography and shapes keep the Material 3 defaults.
    MaterialTheme(
        colorScheme = AppColors,
        content = content,
    )
}
