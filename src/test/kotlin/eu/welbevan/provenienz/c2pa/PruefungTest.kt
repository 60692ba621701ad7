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
import org.junit.Test
import org.junit.runner.RunWith

/** Die Prüfung der Test-Bilder, wie die App sie aufruft. */
@RunWith(AndroidJUnit4::class)
class PruefungTest {

    private fun pruefe(name: String): Befund.Mit {
        val bytes = fixture(name)
        val bild = Bilddatei(Uri.parse("content://galerie.test/$name"), bytes, BildLeser.bildtyp(bytes)!!)
        return runBlocking { Pruefung.pruefe(app(), bild) } as Befund.Mit
    }

    @After
    fun mitgelieferteListe() = mitgelieferteVertrauensliste()

    @Test
    fun unversehrtheitDerTestbilder() {
        assertEquals(Unversehrtheit.Unversehrt, pruefe("ki.jpg").unversehrtheit)
        assertEquals(Unversehrtheit.Verletzt, pruefe("ki-veraendert.jpg").unversehrtheit)
        assertEquals(Unversehrtheit.SignaturUngueltig, pruefe("abgelaufen.jpg").unversehrtheit)
    }

    @Test
    fun aufnahmeAlsPngMitManifestV1() {
        val befund = pruefe("foto.png")
        assertEquals(KiHerkunft.Aufnahme, befund.kiHerkunft)
        assertEquals("Foto", befund.titel)
        assertEquals(Unversehrtheit.Unversehrt, befund.unversehrtheit)
        assertEquals("Testgenerator 1.0", befund.erzeuger)
    }

    @Test
    fun bearbeitetesBildNenntZutatUndSchritte() {
        val befund = pruefe("bearbeitet.jpg")
        assertEquals(KiHerkunft.Teilweise, befund.kiHerkunft)
        assertEquals(listOf("Vorlage.jpg"), befund.zutaten)
        assertEquals(listOf("Geöffnet", "Bearbeitet", "Farbe angepasst"), befund.schritte.map { it.beschriftung })
        assertEquals(Unversehrtheit.Unversehrt, befund.unversehrtheit)
    }

    @Test
    fun manifestUeberZweiSegmenteWieKiBild() {
        val ki = pruefe("ki.jpg")
        val mehrteilig = pruefe("mehrteilig.jpg")
        assertEquals(ki.copy(meldungen = emptyList()), mehrteilig.copy(meldungen = emptyList()))
    }

    @Test
    fun ausstellerGegenDieVertrauensliste() {
        assertEquals(Aussteller.NichtGeprueft, pruefe("ki.jpg").aussteller)

        Vertrauensliste.lade("# Stand: 2026-12-01\n" + fixture("test-root.pem").decodeToString())
        val vertraut = pruefe("ki.jpg")
        assertEquals(Aussteller.AufVertrauensliste, vertraut.aussteller)
        assertEquals(Unversehrtheit.Unversehrt, vertraut.unversehrtheit)

        Vertrauensliste.lade(fixture("anderer-anker.pem").decodeToString())
        assertEquals(Aussteller.NichtAufVertrauensliste, pruefe("ki.jpg").aussteller)
    }
}
