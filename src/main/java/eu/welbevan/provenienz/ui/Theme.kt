/*
 * Picks a Material 3 color scheme and wraps the given composable content in MaterialTheme with it.
 * The fixed Hell and Dunkel palettes set only the primary and secondary colors.
 */
package eu.welbevan.provenienz.ui

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/* Standard-Material3-Theme. Farben folgen der System-Funktion dynamic_color
 * (Android 12+: zum Nutzer-Hintergrund passende Farben). */
private val Hell = lightColorScheme(
    primary = Color(0xFF2A5B3E),
    secondary = Color(0xFF54626F)
)

private val Dunkel = darkColorScheme(
    primary = Color(0xFF9BD4AE),
    secondary = Color(0xFFBBC7D4)
)

@Composable
fun ProvenienzTheme(dunkel: Boolean = isSystemInDarkTheme(), inhalt: @Composable () -> Unit) {
    val kontext = LocalContext.current
    val farben = when {
        // The SDK check comes before the dunkel branch, so on Android 12 and later the fixed
        // palettes are never used, even when dunkel is passed explicitly. There, dunkel only
        // chooses between the light and dark dynamic schemes.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dunkel) dynamicDarkColorScheme(kontext) else dynamicLightColorScheme(kontext)
        dunkel -> Dunkel
        else -> Hell
    }
    MaterialTheme(colorScheme = farben, content = inhalt)
}
