/*
 * These UI tests run MainActivity under Robolectric, hand it an image the way a gallery shares,
 * opens or picks it, and check which texts the result screen shows. Each test first waits for a
 * headline text with warteAuf and only then asserts the details, so the check has finished before
 * any assertion runs. The second class drives the system photo picker through Robolectric's
 * shadow: it catches the started request and answers it with a result. Vertrauensliste is a
 * process-wide object, so the test that loads its own list must put the shipped list back
 * afterwards.
 */
package eu.welbevan.provenienz

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.welbevan.provenienz.c2pa.Vertrauensliste
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 2–7 von MainActivity aus: wählen, teilen, öffnen, und was der Befund zeigt. */
@RunWith(AndroidJUnit4::class)
class BildPruefenTest {
    /**
     * Runs before the rule below is created, because Kotlin runs init blocks and property
     * initializers in declaration order.
     */
    init { app() }

    @get:Rule
    val regel = createEmptyComposeRule()

    @Test
    fun geteiltesKiBildZeigtSeineContentCredentials() {
        ActivityScenario.launch<MainActivity>(teilen(galerie("ki.webp"))).use {
            // No anchors are loaded here, so Pruefung passes verifyTrust = false and the signer
            // shows as unchecked.
            regel.warteAuf("Inhalt passt zu einer Signatur unbekannter Herkunft.")
            for (text in listOf(
                "Content Credentials", "Vollständig von einer KI erzeugt", "Provenienz Testsigner",
                "Testgenerator 2.0", "• Erstellt (Testgenerator, mit KI)", "Nicht geprüft (keine Vertrauensliste)",
            )) regel.onNodeWithText(text).assertExists()
        }
    }

    @Test
    fun vertrauterSigniererUndVeralteteListe() {
        // The prepended line gives the list the date 2026-01-05, shown as 05.01.2026; istVeraltet
        // compares it with today minus 6 months, so the "älter als 6 Monate" assertion holds only
        // when the run date is after 2026-07-05.
        Vertrauensliste.lade("# Stand: 2026-01-05\n" + fixture("test-root.pem").decodeToString())
        try {
            ActivityScenario.launch<MainActivity>(teilen(galerie("ki.jpg"))).use {
                regel.warteAuf("Signatur stimmt, Signierer bestätigt.")
                regel.onNodeWithText("Auf der C2PA-Vertrauensliste (Stand 05.01.2026)").assertExists()
                regel.onNodeWithText("KI-Beteiligung").assertExists()
                regel.onNodeWithText("älter als 6 Monate", substring = true).assertExists()
            }
        } finally {
            // lade sets gelesen, so ladeEinmal would never reread the asset; without this restore
            // the test anchors would stay in force for later tests in the same process.
            mitgelieferteVertrauensliste()
        }
    }

    @Test
    fun zeitgestempeltesBildMitAbgelaufenemZertifikat() {
        ActivityScenario.launch<MainActivity>(oeffnen(galerie("zeitstempel.jpg"))).use {
            regel.warteAuf("Inhalt passt zu einer Signatur unbekannter Herkunft.")
            regel.onNodeWithText("Signiert am (laut Manifest)").assertExists()
            regel.onNodeWithText("2024-06-01T12:00:00Z").assertExists()
            // The expired certificate must not turn into the invalid-certificate message for this
            // timestamped image.
            regel.onNodeWithText("Signaturzertifikat ungültig.").assertDoesNotExist()
        }
    }

    @Test
    fun veraendertesBildMitPruefmeldung() {
        ActivityScenario.launch<MainActivity>(teilen(galerie("ki-veraendert.jpg"))).use {
            regel.warteAuf("Signatur passt nicht zum Bildinhalt.")
            regel.onNodeWithText("Prüfmeldungen").assertExists()
            // The data hash failure code has to appear as a bullet among the messages.
            regel.onNodeWithText("• assertion.dataHash.mismatch", substring = true).assertExists()
        }
    }

    @Test
    fun geoeffnetesBildOhneManifest() {
        ActivityScenario.launch<MainActivity>(oeffnen(galerie("plain.jpg"))).use {
            regel.warteAuf("Keine gefunden.")
        }
    }

    @Test
    fun textdateiWirdAbgelehnt() {
        ActivityScenario.launch<MainActivity>(teilen(galerie("notiz.txt", "kein Bild".toByteArray()))).use {
            regel.warteAuf("Prüfung fehlgeschlagen.")
            regel.onNodeWithText("Kein unterstütztes Bildformat (JPEG, PNG, WebP, HEIC, AVIF).").assertExists()
        }
    }

    @Test
    fun teilenErreichtDieLaufendeActivity() {
        // Built directly instead of through ActivityScenario, so a second intent can reach the
        // same running instance; the lifecycle is therefore ended by hand below.
        val steuerung = Robolectric.buildActivity(MainActivity::class.java, oeffnen(galerie("plain.jpg"))).setup()
        regel.warteAuf("Keine gefunden.")
        // The new share must replace the "Keine gefunden." result with the new image's result.
        steuerung.newIntent(teilen(galerie("foto.png")))
        regel.warteAuf("Als Kameraaufnahme ausgewiesen")
        steuerung.pause().stop().destroy()
    }
}

@RunWith(AndroidJUnit4::class)
class BildWaehlenTest {
    init { app() }

    /**
     * This rule launches MainActivity itself, which makes regel.activity available for the shadow
     * below.
     */
    @get:Rule
    val regel = createAndroidComposeRule<MainActivity>()

    /** Der Bildwähler des Systems: die Anfrage prüfen und mit [antwort] zurückkehren. */
    private fun waehle(knopf: String, antwort: Intent?) {
        regel.tippe(knopf)
        regel.waitForIdle()
        val schatten = shadowOf(regel.activity)
        val anfrage = schatten.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, anfrage.intent.action)
        assertEquals("image/*", anfrage.intent.type)
        // A null answer is returned as RESULT_CANCELED, anything else as RESULT_OK carrying that
        // intent.
        schatten.receiveResult(anfrage.intent, if (antwort == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, antwort)
    }

    @Test
    fun gewaehltesBildWirdGeprueftUndErsetzt() {
        waehle("Bild auswählen", null)
        regel.waitForIdle()
        // After a cancelled pick the start screen with its button is still there.
        regel.onNodeWithText("Bild auswählen").assertExists()

        waehle("Bild auswählen", Intent().setData(galerie("foto.png")))
        regel.warteAuf("Als Kameraaufnahme ausgewiesen")
        regel.warteAufVorschau()

        waehle("Anderes Bild prüfen", Intent().setData(galerie("bearbeitet.jpg")))
        regel.warteAuf("Montage mit KI-Anteilen")
        // The second pick replaces the first result completely; the ingredient title of the new
        // image is listed.
        regel.onNodeWithText("Als Kameraaufnahme ausgewiesen").assertDoesNotExist()
        regel.onNodeWithText("• Vorlage.jpg").assertExists()
    }
}
