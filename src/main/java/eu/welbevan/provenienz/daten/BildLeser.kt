package eu.welbevan.provenienz.daten

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Liest das geteilte Bild aus dem Content-URI in den Speicher — streng begrenzt
 * und ohne es zu zeichnen (kein Decoder läuft über den Inhalt).
 *
 * „Streng" heißt: die Deckelung wird beim Lesen durchgesetzt, nicht nur an der
 * gemeldeten Größe. `OpenableColumns.SIZE` kommt von einer fremden App und kann
 * lügen oder fehlen; ein Stream, der länger ist als die Decke, gilt als zu groß,
 * ganz unabhängig davon, was die Metadaten behaupten.
 */
object BildLeser {

    /** Obergrenze für die gelesenen Bilddaten (64 MiB). */
    const val MAX_BYTES = 64 * 1024 * 1024

    sealed interface Ergebnis {
        data class Gelesen(val datei: Bilddatei) : Ergebnis
        data class Abgelehnt(val meldung: String) : Ergebnis
    }

    fun lies(context: Context, uri: Uri): Ergebnis {
        // Nur content:// — keine Dateipfade, kein Netz.
        if (uri.scheme != "content") {
            return Ergebnis.Abgelehnt("Nur Bilder aus anderen Apps oder der Galerie (content://).")
        }
        // The prefix match also covers authorities made of the package name plus a suffix.
        if ((uri.authority ?: "").startsWith(context.packageName)) {
            // Eigene Dateien aus diesem Prozess nicht zurücklesen.
            return Ergebnis.Abgelehnt("Eigene Dateien der App werden nicht geprüft.")
        }

        val resolver = context.contentResolver

        // Vorprüfung über die gemeldete Größe — nur um den Lesezugriff zu sparen, nicht um
        // Vertrauen zu begründen. Sie darf aber nichts erlauben (siehe unten).
        val gemeldet = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }
        }.getOrNull()
        // An unknown size does not reject the image. That covers a failed query, no row or a null
        // column. leseBegrenzt still enforces the cap while reading.
        if (gemeldet != null && gemeldet > MAX_BYTES) {
            return Ergebnis.Abgelehnt("Bild ist größer als 64 MiB.")
        }

        return try {
            val bytes = resolver.openInputStream(uri)?.use { leseBegrenzt(it, MAX_BYTES) }
                ?: return Ergebnis.Abgelehnt("Bild ließ sich nicht öffnen.")
            val mime = bildtyp(bytes)
                ?: return Ergebnis.Abgelehnt("Kein unterstütztes Bildformat (JPEG, PNG, WebP, HEIC, AVIF).")
            Ergebnis.Gelesen(Bilddatei(uri = uri, bytes = bytes, mime = mime))
        } catch (e: ZuGross) {
            Ergebnis.Abgelehnt("Bild ist größer als 64 MiB.")
        } catch (e: IOException) {
            Ergebnis.Abgelehnt("Bild ließ sich nicht lesen: ${e.message}")
        } catch (e: SecurityException) {
            // Kein Zugriff mehr auf den URI (z. B. Grant abgelaufen).
            Ergebnis.Abgelehnt("Kein Zugriff mehr auf dieses Bild. Erneut teilen.")
        }
    }

    /**
     * Den Bildtyp aus den ersten Bytes bestimmen — nicht dem `type` vertrauen, den die
     * absendende App mitschickt. Das schützt nicht gegen ein bösartiges Bild (dafür wird
     * es ohnehin nie gezeichnet), sondern davor, dass eine beliebige Datei mit
     * Bild-MIME durchgereicht wird.
     */
    fun bildtyp(b: ByteArray): String? = when {
        b.startsWith(0xFF, 0xD8, 0xFF) -> "image/jpeg"
        b.startsWith(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "image/png"
        // The length check keeps ascii(8, 4) inside the array; startsWith checks its own length.
        b.size >= 12 && b.startsWith(0x52, 0x49, 0x46, 0x46) &&
            b.ascii(8, 4) == "WEBP" -> "image/webp"
        // In ISO base media files, bytes 4–7 hold the box type "ftyp" and bytes 8–11 the major
        // brand.
        b.size >= 12 && b.ascii(4, 4) == "ftyp" -> when (b.ascii(8, 4)) {
            "heic", "heix", "heim", "heis", "hevc", "hevx" -> "image/heic"
            "mif1", "msf1" -> "image/heif"
            "avif", "avis" -> "image/avif"
            else -> null
        }
        else -> null
    }

    private fun ByteArray.ascii(von: Int, laenge: Int) =
        String(this, von, laenge, Charsets.US_ASCII)

    private fun ByteArray.startsWith(vararg kopf: Int) =
        size >= kopf.size && kopf.indices.all { (this[it].toInt() and 0xFF) == kopf[it] }

    /** Liest höchstens [grenze] Bytes; wird die Grenze überschritten, wird abgebrochen. */
    private fun leseBegrenzt(ein: InputStream, grenze: Int): ByteArray {
        val aus = ByteArrayOutputStream()
        val puffer = ByteArray(64 * 1024)
        while (true) {
            val n = ein.read(puffer)
            if (n < 0) break
            // Checked before writing, so the buffer never grows past the cap. A stream of exactly
            // 64 MiB (67,108,864 bytes) passes; one byte more throws.
            if (aus.size() + n > grenze) throw ZuGross()
            aus.write(puffer, 0, n)
        }
        return aus.toByteArray()
    }

    /**
     * This is an IOException subclass so it passes through use(), which closes the stream. lies
     * catches it ahead of the general IOException handler, which would otherwise report a read
     * error instead of the size.
     */
    private class ZuGross : IOException()
}
