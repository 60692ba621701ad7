/*
 * Compose UI test that starts MainActivity and expects the start screen, then uses tippe to open
 * the settings and return with Zurück.
 */
package eu.welbevan.provenienz

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartseiteTest {
    /**
     * Init blocks and property initializers run in declaration order, so app() runs before regel
     * creates the rule and launches the activity.
     */
    init { app() }

    @get:Rule
    val regel = createAndroidComposeRule<MainActivity>()

    @Test
    fun startseiteFuehrtZuDenEinstellungenUndZurueck() {
        regel.onNodeWithText("Provenienz").assertIsDisplayed()
        regel.onNodeWithText("Bild auswählen").assertIsDisplayed()
        regel.tippe("Einstellungen")
        regel.onNodeWithText("Online-Prüfung anbieten").assertIsDisplayed()
        regel.tippe("Zurück")
        regel.onNodeWithText("Bild auswählen").assertIsDisplayed()
    }
}
