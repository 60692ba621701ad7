package eu.welbevan.provenienz.daten

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.welbevan.provenienz.app
import eu.welbevan.provenienz.galerie
import java.io.IOException
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Was [BildLeser] ablehnt, bevor etwas geprüft wird. */
@RunWith(AndroidJUnit4::class)
class BildLeserTest {

    private fun abgelehnt(uri: Uri) = (BildLeser.lies(app(), uri) as BildLeser.Ergebnis.Abgelehnt).meldung

    private fun strom(supplier: () -> InputStream): Uri {
        // nanoTime gives each call its own URI, so suppliers registered earlier are not reused.
        val uri = Uri.parse("content://galerie.test/strom/${System.nanoTime()}")
        shadowOf(app().contentResolver).registerInputStreamSupplier(uri, supplier)
        return uri
    }

    /** Eine Galerie, die für jedes Bild eine Größe über der Grenze meldet. */
    class GrosseGalerie : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns one row whose SIZE is MAX_BYTES + 1, so the limit can be tested on
         * the reported size without streaming that much.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.SIZE)).apply { addRow(arrayOf(BildLeser.MAX_BYTES + 1L)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun liestErkannteBildtypen() {
        val gelesen = BildLeser.lies(app(), galerie("foto.png")) as BildLeser.Ergebnis.Gelesen
        assertEquals("image/png", gelesen.datei.mime)
        // An ISO BMFF ftyp box with brand heic in 16 bytes is enough for image/heic.
        val heic = ByteArray(16).also { "\u0000\u0000\u0000\u0010ftypheic".toByteArray().copyInto(it) }
        assertEquals("image/heic", BildLeser.bildtyp(heic))
        // RIFF at offset 0 and WEBP at offset 8 give image/webp. The four bytes RIFF alone give
        // null.
        assertEquals("image/webp", BildLeser.bildtyp("RIFF\u0000\u0000\u0000\u0000WEBP".toByteArray()))
        assertEquals(null, BildLeser.bildtyp("RIFF".toByteArray()))
    }

    @Test
    fun lehntHerkunftUndTypAb() {
        assertEquals("Nur Bilder aus anderen Apps oder der Galerie (content://).", abgelehnt(Uri.parse("file:///sdcard/ki.jpg")))
        // Even a content URI is rejected when its authority is the app's own file provider.
        assertEquals("Eigene Dateien der App werden nicht geprüft.", abgelehnt(Uri.parse("content://eu.welbevan.provenienz.fileprovider/suche/bild.jpg")))
        // The text bytes are rejected for their content, since the name alone is no image.
        assertEquals("Kein unterstütztes Bildformat (JPEG, PNG, WebP, HEIC, AVIF).", abgelehnt(galerie("notiz.txt", "Hallo".toByteArray())))
    }

    @Test
    fun lehntZuGrosseBilderAb() {
        // Registers the provider under authority gross.test, so the URI below reaches it.
        Robolectric.buildContentProvider(GrosseGalerie::class.java).create("gross.test")
        assertEquals("Bild ist größer als 64 MiB.", abgelehnt(Uri.parse("content://gross.test/bild.jpg")))

        // Yields MAX_BYTES + 1 zero bytes, so the limit must also hold while reading. The bulk
        // read counts rest down by at most len per call.
        val endlos = strom {
            object : InputStream() {
                var rest = BildLeser.MAX_BYTES + 1L
                override fun read() = if (rest-- > 0) 0 else -1
                override fun read(b: ByteArray, off: Int, len: Int) =
                    if (rest <= 0) -1 else minOf(len.toLong(), rest).toInt().also { rest -= it }
            }
        }
        assertEquals("Bild ist größer als 64 MiB.", abgelehnt(endlos))
    }

    @Test
    fun lehntUnlesbaresUndEntzogenesAb() {
        val kaputt = strom { object : InputStream() { override fun read(): Int = throw IOException("Datenträger weg") } }
        // The IOException's message is appended to the rejection text.
        assertEquals("Bild ließ sich nicht lesen: Datenträger weg", abgelehnt(kaputt))
        val entzogen = strom { throw SecurityException("keine Berechtigung") }
        // A SecurityException when the stream is opened gets its own message asking to share
        // again.
        assertEquals("Kein Zugriff mehr auf dieses Bild. Erneut teilen.", abgelehnt(entzogen))
    }
}
