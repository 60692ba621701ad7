package eu.welbevan.provenienz

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import eu.welbevan.provenienz.c2pa.Vertrauensliste
import eu.welbevan.provenienz.wirt.AndroidKeyStoreStandIn
import org.robolectric.Shadows.shadowOf

/**
 * Die Test-App; installiert den Schlüsselspeicher des Wirts. Robolectric gibt jedem Test eine neue
 * Application, die prozessweite AndroidViewModelFactory hielte aber die des ersten Tests fest.
 */
fun app(): android.app.Application {
    AndroidKeyStoreStandIn.installiere()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return ApplicationProvider.getApplicationContext()
}

fun fixture(name: String): ByteArray = StartseiteTest::class.java.getResourceAsStream("/fixtures/$name")!!.readBytes()

/** Die Galerie: Robolectrics ContentResolver liefert die Bytes unter einem content://-URI. */
fun galerie(name: String, bytes: ByteArray = fixture(name)): Uri {
    val uri = Uri.parse("content://galerie.test/bilder/$name")
    shadowOf(app().contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
    return uri
}

fun teilen(uri: Uri): Intent = Intent(app(), MainActivity::class.java)
    .setAction(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)

fun oeffnen(uri: Uri): Intent = Intent(app(), MainActivity::class.java)
    .setAction(Intent.ACTION_VIEW).setDataAndType(uri, "image/*")

fun ComposeTestRule.warteAuf(text: String, teil: Boolean = false) = waitUntil(20_000) {
    onAllNodesWithText(text, substring = teil).fetchSemanticsNodes().isNotEmpty()
}


/** Die Vorschau wird abseits des UI-Threads dekodiert und verschiebt dann alles darunter: erst danach tippen. */
fun ComposeTestRule.warteAufVorschau() = waitUntil(20_000) {
    onAllNodesWithContentDescription("Geprüftes Bild").fetchSemanticsNodes().isNotEmpty()
}

/** Scrollt, wo die Ansicht scrollt, zur Schaltfläche und tippt sie an, wie ein Mensch es täte. */
fun ComposeTestRule.tippe(text: String) {
    val knoten = onNodeWithText(text)
    runCatching { knoten.performScrollTo() }
    knoten.performClick()
}

/** Stellt die mitgelieferte Vertrauensliste wieder her, nachdem ein Test eine eigene geladen hat. */
fun mitgelieferteVertrauensliste() =
    Vertrauensliste.lade(app().assets.open("vertrauensliste.pem").readBytes().decodeToString())
