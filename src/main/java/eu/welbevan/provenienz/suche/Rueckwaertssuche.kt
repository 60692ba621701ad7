package eu.welbevan.provenienz.suche

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Rückwärtssuche: Bild per Android-Share-Sheet an eine Bildersuche geben.
 * Das Bild wird dafür kurz in den App-Cache geschrieben
 * und über einen FileProvider mit Lesezugriff geteilt.
 *
 * Die Bilder verlassen die App nur über das Teilen-Ziel, das der
 * Nutzer selbst wählt.
 */
object Rueckwaertssuche {

    private const val UNTERORDNER = "suche"

    fun starte(context: Context, bytes: ByteArray, mime: String, dateiname: String) {
        val uri = ablegen(context, bytes, dateiname)
        val teilen = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val auswahl = Intent.createChooser(teilen, "Bild an eine Bildersuche geben")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(auswahl)
    }

    fun istMoeglich(context: Context): Boolean {
        val test = Intent(Intent.ACTION_SEND).apply { type = "image/jpeg" }
        return context.packageManager.queryIntentActivities(test, 0).isNotEmpty()
    }

    private fun ablegen(context: Context, bytes: ByteArray, dateiname: String): Uri {
        val ordner = File(context.cacheDir, UNTERORDNER).apply { mkdirs() }
        // Vorher abgelegte Bilder entfernen.
        ordner.listFiles()?.forEach { it.delete() }
        // Only the newest image is kept, and a URI shared earlier stops resolving once its file is
        // deleted here.
        val datei = File(ordner, dateiname)
        datei.writeBytes(bytes)
        // The authority must name a FileProvider declared for this package whose paths cover
        // cacheDir/suche, or getUriForFile throws.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", datei)
    }
}
