/*
 * Runs Pruefung.pruefe on fixture images in JPEG, HEIC and WebP, wrapped in a Bilddatei as the app
 * does, and checks the Befund. befund takes the MIME type from the bytes via BildLeser.bildtyp and
 * blocks on the suspend call; pruefe also casts to Befund.Mit. Tests that load their own trust
 * list rely on the @After method to restore the bundled one, so later tests see the same list.
 */
package eu.welbevan.provenienz.c2pa

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.welbevan.provenienz.app
import eu.welbevan.provenienz.daten.BildLeser
import eu.welbevan.provenienz.daten.Bilddatei
import eu.welbevan.provenienz.fixture
import eu.welbevan.provenienz.mitgelieferteVertrauensliste
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Die Prüfung der Test-Bilder, wie die App sie aufruft. */
@RunWith(AndroidJUnit4::class)
class PruefungTest {

    private fun befund(name: String, bytes: ByteArray = fixture(name)): Befund {
        // If bildtyp does not recognise the bytes, !! throws before any check runs.
        val bild = Bilddatei(Uri.parse("content://galerie.test/$name"), bytes, BildLeser.bildtyp(bytes)!!)
        return runBlocking { Pruefung.pruefe(app(), bild) }
    }

    private fun pruefe(name: String, bytes: ByteArray = fixture(name)) = befund(name, bytes) as Befund.Mit

    @After
    fun mitgelieferteListe() = mitgelieferteVertrauensliste()

    @Test
    fun unversehrtheitJeFormatSignaturUndZeitstempel() {
        assertEquals(Unversehrtheit.SignaturUngueltig, pruefe("abgelaufen.jpg").unversehrtheit)
        assertEquals(Unversehrtheit.Unversehrt, pruefe("ps256.jpg").unversehrtheit)
        val foto = pruefe("foto.heic")
        assertEquals(Unversehrtheit.Unversehrt to KiHerkunft.Aufnahme, foto.unversehrtheit to foto.kiHerkunft)
        assertEquals(Unversehrtheit.Verletzt, pruefe("foto-veraendert.heic").unversehrtheit)
        assertEquals(Unversehrtheit.Verletzt, pruefe("ki-veraendert.webp").unversehrtheit)

        // Ein verfälschter Zeitstempel gilt nicht: das Zertifikat wird heute geprüft und ist abgelaufen.
        val zeitstempel = fixture("zeitstempel.jpg")
        // Changes the first "20240601" in the file to "20230601". ISO-8859-1 maps each byte to one
        // char, so the string index is also the byte offset.
        zeitstempel[String(zeitstempel, Charsets.ISO_8859_1).indexOf("20240601") + 3] = '3'.code.toByte()
        val verfaelscht = pruefe("zeitstempel.jpg", zeitstempel)
        assertEquals(Unversehrtheit.SignaturUngueltig, verfaelscht.unversehrtheit)
        // No validated time-stamp, so no signing time is reported.
        assertEquals(null, verfaelscht.signiertAm)
    }

    @Test
    fun ohneManifestUndKaputteDateien() {
        assertEquals(Befund.Ohne, befund("ohne-manifest.heic"))
        assertEquals(Befund.Ohne, befund("ohne-manifest.webp"))
        // Cutting ki.jpg to its first 1000 bytes is expected to give Befund.Fehler rather than
        // Befund.Ohne.
        assertTrue(befund("ki.jpg", fixture("ki.jpg").copyOf(1000)) is Befund.Fehler)
    }

    @Test
    fun bearbeitetesBildNenntZutatUndSchritte() {
        val befund = pruefe("bearbeitet.jpg")
        assertEquals(KiHerkunft.Teilweise, befund.kiHerkunft)
        assertEquals(listOf("Vorlage.jpg"), befund.zutaten)
        // Step labels are the German texts of the actions, in manifest order.
        assertEquals(listOf("Geöffnet", "Bearbeitet", "Farbe angepasst"), befund.schritte.map { it.beschriftung })
        assertEquals(Unversehrtheit.Unversehrt, befund.unversehrtheit)
    }

    @Test
    fun manifestUeberZweiSegmenteWieKiBild() {
        val ki = pruefe("ki.jpg")
        val mehrteilig = pruefe("mehrteilig.jpg")
        // Messages are left out of the comparison. Every other field of the two-segment manifest
        // must equal the one from ki.jpg.
        assertEquals(ki.copy(meldungen = emptyList()), mehrteilig.copy(meldungen = emptyList()))
    }

    @Test
    fun ausstellerGegenDieVertrauensliste() {
        assertEquals(Aussteller.NichtGeprueft, pruefe("ki.jpg").aussteller)

        // The line starting with # comes before the PEM text, so lade must accept such a header
        // line.
        Vertrauensliste.lade("# Stand: 2026-12-01\n" + fixture("test-root-2.pem").decodeToString())
        val vertraut = pruefe("zeitstempel.jpg")
        assertEquals(Aussteller.AufVertrauensliste, vertraut.aussteller)
        // signiertAm is the time-stamp's time in ISO-8601 UTC.
        assertEquals("2024-06-01T12:00:00Z", vertraut.signiertAm)

        // Weder Signierer noch Zeitstempeldienst auf der Liste: das sagt nichts über die Unversehrtheit.
        Vertrauensliste.lade(fixture("anderer-anker.pem").decodeToString())
        val fremd = pruefe("zeitstempel.jpg")
        assertEquals(Aussteller.NichtAufVertrauensliste, fremd.aussteller)
        // The issuer not being on the list does not change Unversehrt.
        assertEquals(Unversehrtheit.Unversehrt, fremd.unversehrtheit)
    }
}
