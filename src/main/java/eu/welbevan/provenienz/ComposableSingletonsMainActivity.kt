package eu.welbevan.provenienz

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Feste Composable-Lambdas fuer die Beschriftungen der Schaltflaechen in [App].
 * Sie greifen nichts aus ihrer Umgebung auf und werden daher nur einmal angelegt.
 */
internal object ComposableSingletonsMainActivity {
    // Beschriftung der Schaltflaeche „Bild auswählen“.
    val bildAuswaehlen: @Composable (RowScope.() -> Unit) = {
        Text(text = "Bild auswählen")
    }

    // Beschriftung der Umriss-Schaltflaeche „Einstellungen“.
    val einstellungen: @Composable (RowScope.() -> Unit) = {
        Text(text = "Einstellungen")
    }
}
