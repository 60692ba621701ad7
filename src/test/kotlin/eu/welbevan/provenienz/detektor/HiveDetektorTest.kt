/*
 * Tests HiveDetektor.schaetze against a MockWebServer. @Before points the system property
 * provenienz.hive.url at the server and @After clears it, so every request goes there. antwort
 * queues one response with a code and body, then runs one estimate with key schluessel. schaetzung
 * expects Erfolg and returns its Schaetzung.
 */
package eu.welbevan.provenienz.detektor

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** Wie [HiveDetektor] die Antworten der Task-API einordnet; MockWebServer spielt den Dienst. */
class HiveDetektorTest {

    /**
     * As a JUnit rule, MockWebServer starts before each test and shuts down after it.
     */
    @get:Rule
    val server = MockWebServer()

    @Before
    fun aufDiesenRechner() {
        System.setProperty("provenienz.hive.url", server.url("/api/v2/task/sync").toString())
    }

    @After
    fun zurueck() {
        System.clearProperty("provenienz.hive.url")
    }

    private fun antwort(code: Int, text: String = ""): Detektor.Ergebnis {
        server.enqueue(MockResponse().setResponseCode(code).setBody(text))
        return runBlocking { HiveDetektor("schluessel").schaetze(byteArrayOf(1, 2, 3), "image/jpeg") }
    }

    /**
     * Puts the given class objects under response.output[0].classes.
     */
    private fun klassen(vararg k: String) = """{"response":{"output":[{"classes":[${k.joinToString(",")}]}]}}"""

    private fun schaetzung(text: String) = (antwort(200, text) as Detektor.Ergebnis.Erfolg).schaetzung

    @Test
    fun abgelehnteUndGescheiterteAnfragen() {
        // 401 and 403 mean a rejected key, 429 the quota, and any other failure code a generic
        // Fehler with the status.
        assertEquals(Detektor.Ergebnis.Abgelehnt("Schlüssel wurde abgelehnt (401)."), antwort(401))
        assertEquals(Detektor.Ergebnis.Abgelehnt("Schlüssel wurde abgelehnt (403)."), antwort(403))
        assertEquals(Detektor.Ergebnis.Abgelehnt("Kontingent erschöpft oder zu viele Anfragen."), antwort(429))
        assertEquals(Detektor.Ergebnis.Fehler("Anbieter meldet HTTP 500."), antwort(500))
        // takeRequest returns the first request, the 401 one. It must carry the key in a token
        // header and send the image as multipart field media.
        val anfrage = server.takeRequest()
        assertEquals("token schluessel", anfrage.getHeader("authorization"))
        assertTrue(anfrage.body.readUtf8().contains("name=\"media\""))
    }

    @Test
    fun ohneVerbindung() {
        // With the server stopped the connection fails, and the message starts with Keine
        // Verbindung: followed by the cause.
        server.shutdown()
        val ergebnis = runBlocking { HiveDetektor("schluessel").schaetze(byteArrayOf(1), "image/jpeg") }
        assertTrue((ergebnis as Detektor.Ergebnis.Fehler).meldung.startsWith("Keine Verbindung: "))
    }

    @Test
    fun unbrauchbareAntworten() {
        assertEquals(Detektor.Ergebnis.Fehler("Antwort war kein JSON."), antwort(200, "<html>"))
        // status as a plain string is rejected. An object without output has no classification.
        // Classes lacking class or score are not usable.
        assertEquals(Detektor.Ergebnis.Fehler("Antwort ohne status-Feld."), antwort(200, """{"status":"fertig"}"""))
        assertEquals(Detektor.Ergebnis.Fehler("Antwort ohne Klassifikation."), antwort(200, """{"status":{"response":{}}}"""))
        assertEquals(Detektor.Ergebnis.Fehler("Antwort ohne verwertbare Klassen."),
            antwort(200, """{"status":${klassen("""{"class":"ai_generated"}""", """{"score":0.5}""")}}"""))
    }

    @Test
    fun schaetzungAusDenKlassen() {
        val objekt = schaetzung("""{"status":${klassen("""{"class":"ai_generated","score":0.834}""",
            """{"class":"not_ai_generated","score":0.166}""", """{"class":"midjourney","score":0.7}""")}}""")
        // kiWert is the ai_generated score 0.834, and midjourney is named as the likely generator.
        assertEquals(Schaetzung("Hive Moderation", 0.834f, "midjourney"), objekt)

        val liste = schaetzung("""{"status":[${klassen("""{"class":"not_ai_generated","score":"0.8"}""",
            """{"class":"none","score":0.9}""", """{"class":"dalle","score":0.4}""")}]}""")
        // status may be an array and score a string. Without ai_generated the value is 1 − 0.8 =
        // 0.2 from not_ai_generated, and dalle at 0.4 is not named while none scores 0.9.
        assertEquals(0.2f, liste.kiWert!!, 1e-6f)
        assertEquals(null, liste.vermuteterErzeuger)
    }
}
