/*
 * Holds the settings screen's text labels as reusable composable lambdas, typed per slot: RowScope
 * for button content, plain for other slots.
 */
package eu.welbevan.provenienz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas for the labels of the settings screen.
internal object ComposableSingletonsEinstellungenScreen {
    internal val zurueck: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Zurück",
            )
        }

    /**
     * No receiver, unlike the two buttons, so it fits a plain composable slot such as a text field
     * label.
     */
    internal val hiveApiSchluessel: @Composable () -> Unit =
        {
            Text(
                text = "Hive-API-Schlüssel",
            )
        }

    internal val speichern: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Speichern",
            )
        }
}
