package eu.welbevan.provenienz.c2pa

import android.content.Context
import eu.welbevan.provenienz.daten.Bilddatei
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.ralreno.c2pa.C2PAError
import org.ralreno.c2pa.Reader
import org.ralreno.c2pa.settings.C2PASettingsDefinition
import org.ralreno.c2pa.settings.TrustSettings
import org.ralreno.c2pa.settings.VerifySettings

/**
 * Prüft die Content Credentials eines gelesenen Bildes auf dem Gerät: der C2PA-Reader liest und
 * prüft das Manifest gegen die [Vertrauensliste], [ManifestLeser] macht daraus den [Befund].
 */
object Pruefung {

    suspend fun pruefe(context: Context, bild: Bilddatei): Befund = withContext(Dispatchers.Default) {
        Vertrauensliste.ladeEinmal(context)
        val einstellungen = C2PASettingsDefinition(
            trust = TrustSettings(trustAnchors = Vertrauensliste.anker.ifEmpty { null }),
            verify = VerifySettings(verifyTrust = Vertrauensliste.istGeladen),
        )
        try {
            val reader = Reader.fromBytes(bild.mime, bild.bytes, einstellungen.toJson())
            ManifestLeser.lies(reader.json(), reader.isEmbedded())
        } catch (e: C2PAError.ManifestNotFound) {
            Befund.Ohne
        } catch (e: C2PAError) {
            Befund.Fehler(e.message ?: "C2PA-Prüfung fehlgeschlagen.")
        }
    }
}
