/*
 * These UI tests cover the settings screen and the two online actions on a result: a second
 * opinion from Hive and handing the image to an image search. The settings test checks through the
 * raw preferences file and SchluesselSpeicher that "Übernehmen" stores the key in encrypted form
 * and that "Zurück" discards edits. The Hive tests point the app at a MockWebServer through the
 * system property provenienz.hive.url, which each test sets before launch and the @After method
 * clears. The search test registers a fake receiver for image shares and inspects the chooser
 * intent, its stream URI and the bytes behind it.
 */
package eu.welbevan.provenienz

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.IntentCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.welbevan.provenienz.daten.SchluesselSpeicher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 8: die Einstellungen von der Startseite aus. */
@RunWith(AndroidJUnit4::class)
class EinstellungenTest {
    /**
     * Runs before the rule below is created, as in the other test classes.
     */
    init { app() }

    @get:Rule
    val regel = createAndroidComposeRule<MainActivity>()

    @Test
    fun uebernehmenSpeichertVerschluesseltUndZurueckVerwirft() {
        regel.tippe("Einstellungen")
        regel.onNode(hasSetTextAction()).performTextInput("geheim-123")
        regel.onNode(isToggleable()).performClick()
        regel.tippe("Übernehmen")
        regel.onNodeWithText("Bild auswählen").assertExists()

        // app() is used as the Context for both the raw preferences and SchluesselSpeicher.
        val gespeichert = app()
        // The !! fails the test at once if "Übernehmen" wrote nothing under "hive" in the
        // "provenienz_schluessel" file.
        val roh = gespeichert.getSharedPreferences("provenienz_schluessel", 0).getString("hive", null)!!
        // The stored value must not contain the plain text, while SchluesselSpeicher must still
        // read back "geheim-123".
        assertFalse(roh.contains("geheim"))
        assertEquals("geheim-123", SchluesselSpeicher(gespeichert).hiveSchluessel)

        regel.tippe("Einstellungen")
        // The switch reappears on, so the setting was kept across visits.
        regel.onNode(isToggleable()).assertIsOn()
        regel.onNode(hasSetTextAction()).performTextReplacement("anders")
        regel.onNode(isToggleable()).performClick()
        regel.tippe("Zurück")
        // After the new text, the switch turned off and "Zurück", storage still holds the old key
        // and the permission flag.
        assertEquals("geheim-123", SchluesselSpeicher(gespeichert).hiveSchluessel)
        assertTrue(SchluesselSpeicher(gespeichert).onlinePruefungErlaubt)
        regel.tippe("Einstellungen")
        // The switch is on again when the screen reopens, so the discarded off-switch left no
        // trace.
        regel.onNode(isToggleable()).assertIsOn()
    }
}

/** Jobs 9 und 10 vom Befund aus: zweite Meinung und Rückwärtssuche. */
@RunWith(AndroidJUnit4::class)
class ZweiteMeinungUndSucheTest {
    init { app() }

    @get:Rule
    val regel = createEmptyComposeRule()

    /**
     * As a JUnit rule, MockWebServer starts before each test and shuts down after it.
     */
    @get:Rule
    val hive = MockWebServer()

    @After
    fun aufraeumen() {
        // Cleared so a later test does not send requests to this test's stopped server.
        System.clearProperty("provenienz.hive.url")
    }

    private fun pruefeKiBild(): ActivityScenario<MainActivity> {
        // Set before launch so that the request goes to the mock path /api/v2/task/sync.
        System.setProperty("provenienz.hive.url", hive.url("/api/v2/task/sync").toString())
        return ActivityScenario.launch<MainActivity>(teilen(galerie("ki.jpg"))).also {
            regel.warteAuf("Vollständig von einer KI erzeugt")
            regel.warteAufVorschau()
        }
    }

    /**
     * Vom Befund über „Einrichten“ in die Einstellungen und mit „Übernehmen“ zurück zum Befund,
     * dessen Vorschau dort neu dekodiert wird.
     */
    private fun richteEin(schluessel: String) {
        regel.warteAuf("Nicht eingerichtet.", teil = true)
        regel.tippe("Einrichten")
        regel.onNode(hasSetTextAction()).performTextInput(schluessel)
        // A fresh install starts with the switch off, and the click turns online checking on.
        regel.onNode(isToggleable()).assertIsOff().performClick()
        regel.tippe("Übernehmen")
        regel.warteAufVorschau()
    }

    @Test
    fun einrichtenUndSchaetzungHolen() {
        // The ai_generated score 0.834 is expected to show as "Geschätzt 83 % KI"; the
        // stable_diffusion class is listed by name.
        hive.enqueue(MockResponse().setBody("""{"status":[{"response":{"output":[{"classes":[
            {"class":"ai_generated","score":0.834},{"class":"stable_diffusion","score":0.7}]}]}}]}"""))
        pruefeKiBild().use {
            richteEin("mein-schluessel")

            regel.onNodeWithText("Zweite Meinung (Schätzung)").assertExists()
            regel.tippe("Schätzung holen")
            regel.tippe("Abbrechen")
            regel.waitForIdle()
            // Cancelling the confirmation must send nothing to the server.
            assertEquals(0, hive.requestCount)

            regel.tippe("Schätzung holen")
            regel.tippe("Bild senden")
            regel.warteAuf("Geschätzt 83 % KI")
            regel.onNodeWithText("stable_diffusion").assertExists()
            regel.onNodeWithText("Hive Moderation").assertExists()
            val anfrage = hive.takeRequest()
            // The key entered in richteEin is sent with a "token " prefix in the authorization
            // header.
            assertEquals("token mein-schluessel", anfrage.getHeader("authorization"))
            // The body must be larger than the raw fixture, so it carries the whole image plus
            // whatever surrounds it.
            assertTrue(anfrage.body.size > fixture("ki.jpg").size)

            // Gedreht: Befund und Schätzung bleiben, das Bild wird nicht erneut geprüft.
            it.recreate()
            regel.onNodeWithText("Vollständig von einer KI erzeugt").assertExists()
            regel.onNodeWithText("Geschätzt 83 % KI").assertExists()
        }
    }

    @Test
    fun abgelehnterSchluessel() {
        // A 401 reply must map to the rejected-key message shown below.
        hive.enqueue(MockResponse().setResponseCode(401))
        pruefeKiBild().use {
            richteEin("alt")
            regel.tippe("Schätzung holen")
            regel.tippe("Bild senden")
            regel.warteAuf("Hat nicht geklappt.")
            regel.onNodeWithText("Schlüssel wurde abgelehnt (401).").assertExists()
        }
    }

    @Test
    fun bildAnEineBildersucheGeben() {
        val suche = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.bildersuche"; name = "Suche" } }
        // Without an app that accepts image/jpeg shares, the search button would have no receiver;
        // this fake one is expected to make it enabled.
        shadowOf(app().packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("image/jpeg"), suche)
        pruefeKiBild().use {
            regel.onNodeWithText("Bild online suchen").assertIsEnabled()
            regel.tippe("Bild online suchen")
            regel.waitForIdle()
            // The chooser is started from the application context, so it is read from the
            // application's shadow.
            val auswahl = shadowOf(app() as Application).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, auswahl.action)
            assertEquals("Bild an eine Bildersuche geben", auswahl.getCharSequenceExtra(Intent.EXTRA_TITLE))
            val teilen = IntentCompat.getParcelableExtra(auswahl, Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("image/jpeg", teilen.type)
            // The inner share intent must grant the receiver read access to the stream URI.
            assertTrue(teilen.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            val uri = IntentCompat.getParcelableExtra(teilen, Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
            assertEquals("content://eu.welbevan.provenienz.fileprovider/suche/bild.jpg", uri.toString())
            // The file behind the FileProvider URI must be byte for byte the checked fixture.
            assertTrue(fixture("ki.jpg").contentEquals(app().contentResolver.openInputStream(uri)!!.readBytes()))
        }
    }
}
