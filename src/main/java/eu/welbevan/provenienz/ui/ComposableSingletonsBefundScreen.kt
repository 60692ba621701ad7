/*
 * Keeps the German text labels of the finding screen as composable lambdas stored in object
 * fields, so each call site reuses one lambda instance instead of building a new one. Most fields
 * take a RowScope receiver, which suits button content slots; the two plain ones suit slots that
 * take a composable with no receiver.
 */
package eu.welbevan.provenienz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas for the button labels and the upload dialog of the Befund screen.
internal object ComposableSingletonsBefundScreen {
    /**
     * The RowScope receiver means this lambda can only be invoked from a Row-style content slot,
     * such as a button's content parameter.
     */
    internal val abbrechen: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Abbrechen",
            )
        }

    /**
     * Unlike the button labels this takes no receiver; its text tells the user the image is sent
     * off the device and that consent is asked again for each image.
     */
    internal val uebertragungHinweis: @Composable () -> Unit =
        {
            Text(
                text = "Dieses Bild wird an api.thehive.ai gesendet und dort ausgewertet. Die Frage kommt bei jedem Bild neu, weil jede Übertragung eine eigene Entscheidung ist.",
            )
        }

    internal val uebertragen: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Übertragen",
            )
        }

    internal val anBildersucheGeben: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "An Bildersuche geben",
            )
        }

    internal val anderesBildPruefen: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Anderes Bild prüfen",
            )
        }

    internal val einrichten: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Einrichten",
            )
        }

    internal val zweiteMeinungEinholen: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Zweite Meinung einholen",
            )
        }

    internal val einstellungen: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Einstellungen",
            )
        }

    /**
     * Takes no receiver, like the notice above, so both fit the same plain composable slot type.
     */
    internal val bildUebertragen: @Composable () -> Unit =
        {
            Text(
                text = "Bild übertragen?",
            )
        }
}
