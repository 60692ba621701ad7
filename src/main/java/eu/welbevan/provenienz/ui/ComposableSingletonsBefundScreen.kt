package eu.welbevan.provenienz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas for the button labels and the upload dialog of the Befund screen.
@Suppress("ktlint")
internal object ComposableSingletonsBefundScreen {
    /**
     * The RowScope receiver fits button content slots. Each label is one shared instance, reused
     * on every recomposition.
     */
    internal val `lambda$467834480`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Abbrechen",
            )
        }

    /**
     * Body of the upload confirmation. It tells the user that the image leaves the device for
     * outside analysis and that consent is asked for each image, so the wording must match a
     * prompt that comes before every transfer.
     */
    internal val `lambda$1435384618`: @Composable () -> Unit =
        {
            Text(
                text = "Dieses Bild wird an api.thehive.ai gesendet und dort ausgewertet. Die Frage kommt bei jedem Bild neu, weil jede Übertragung eine eigene Entscheidung ist.",
            )
        }

    internal val `lambda$1560469682`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Übertragen",
            )
        }

    internal val `lambda$122697969`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "An Bildersuche geben",
            )
        }

    internal val `lambda$_2015248149`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Anderes Bild prüfen",
            )
        }

    internal val `lambda$_1166102928`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Einrichten",
            )
        }

    internal val `lambda$_1078397235`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Zweite Meinung einholen",
            )
        }

    internal val `lambda$_1412017868`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Einstellungen",
            )
        }

    /**
     * Dialog title slot, so it takes no RowScope receiver.
     */
    internal val `lambda$_165781429`: @Composable () -> Unit =
        {
            Text(
                text = "Bild übertragen?",
            )
        }
}
