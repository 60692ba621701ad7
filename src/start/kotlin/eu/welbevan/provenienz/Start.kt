package eu.welbevan.provenienz

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.welbevan.provenienz.wirt.AndroidKeyStoreStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Der Start der App in ihrem Wirt Robolectric, kein Test: startet MainActivity wie der Launcher,
 * oder reicht mit `-Dbild=DATEI` ein Bild herein, wie die Galerie es teilt (`-Dwie=teilen`,
 * ACTION_SEND) oder öffnet (`-Dwie=oeffnen`, ACTION_VIEW); Robolectrics ContentResolver liefert es
 * unter einem content://-URI. Wartet, bis die Ansicht ruht, druckt ihre Texte und speichert mit
 * `-Dbildschirmfoto=DATEI.png` ein Bildschirmfoto, wo native Grafik läuft. Aufruf: siehe README.
 */
@RunWith(AndroidJUnit4::class)
class Start {

    @get:Rule
    val regel = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreStandIn.installiere()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Eine App, die Bilder annimmt (für „Bild online suchen“), steht für eine Bildersuche.
        val suche = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.bildersuche"; name = "Suche" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("image/jpeg"), suche)

        val bild = System.getProperty("bild")?.let(::File)
        val intent = if (bild == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            val uri = Uri.parse("content://galerie/bilder/" + Uri.encode(bild.name))
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { bild.inputStream() }
            if (System.getProperty("wie", "teilen") == "oeffnen") Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*")
            else Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
        }.setClass(app, MainActivity::class.java)

        ActivityScenario.launch<MainActivity>(intent).use { szenario ->
            regel.waitForIdle()
            regel.waitUntil(60_000) { regel.onAllNodesWithText("Wird geprüft", substring = true).fetchSemanticsNodes().isEmpty() }
            regel.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
                .forEach { println(it.text) }
            System.getProperty("bildschirmfoto")?.let { pfad ->
                szenario.onActivity { aktivitaet ->
                    File(pfad).outputStream().use { aktivitaet.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Bildschirmfoto: $pfad")
            }
        }
    }
}
