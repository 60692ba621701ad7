package eu.welbevan.provenienz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas for the labels of the settings screen.
@Suppress("ktlint")
internal object ComposableSingletonsEinstellungenScreen {
    /**
     * Button labels take a RowScope receiver.
     */
    internal val `lambda$1002030464`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Zurück",
            )
        }

    /**
     * A plain lambda without RowScope, so it fits a label or title slot rather than button
     * content.
     */
    internal val `lambda$1335223768`: @Composable () -> Unit =
        {
            Text(
                text = "Hive-API-Schlüssel",
            )
        }

    internal val `lambda$_1914955966`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Speichern",
            )
        }
}
