/*
 * Hosts the app's single activity and routes incoming images into the check. An image URI that
 * arrives with a share or view intent, at launch or while the activity is running, is wrapped in a
 * numbered Eingang and kept in observable state that is passed to App. App hands each new input,
 * or an image picked in the system photo picker, to the view model's pruefe and switches to the
 * result view. A saveable Ansicht value chooses between the start page, the result and the
 * settings.
 */
package eu.welbevan.provenienz

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.welbevan.provenienz.ui.BefundScreen
import eu.welbevan.provenienz.ui.EinstellungenScreen
import eu.welbevan.provenienz.ui.ProvenienzTheme

class MainActivity : ComponentActivity() {

    /** Die zuletzt uebernommene Eingabe, durch [zaehler] nummeriert. */
    private val eingang = mutableStateOf<Eingang?>(null)
    /**
     * Counts accepted inputs only. Eingang equality includes this number, so sharing the same URI
     * twice gives Eingang(u, 1) and then Eingang(u, 2); these differ, so the effect in App starts
     * again.
     */
    private var zaehler = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so the first composition already sees a launching share or view.
        // A recreated activity whose view model was kept has checked this intent already.
        if (lastNonConfigurationInstance == null) uebernimm(intent)
        setContent {
            ProvenienzTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // Reading eingang.value here subscribes this composition to it, so every
                    // uebernimm recomposes App with the new input.
                    App(hereingereicht = eingang.value, modifier = Modifier.safeDrawingPadding())
                }
            }
        }
    }

    /** Ein neuer Intent, der bei bereits laufender Activity eintrifft. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent return this one instead of the
        // launch intent.
        setIntent(intent)
        uebernimm(intent)
    }

    /** Zieht die angehaengte Bild-URI in [eingang], sofern vorhanden. */
    private fun uebernimm(intent: Intent?) {
        // An intent with another action or without a URI leaves both the counter and the current
        // input unchanged.
        val uri = uriAus(intent) ?: return
        zaehler++
        eingang.value = Eingang(uri, zaehler)
    }

    /**
     * Die Bild-URI aus dem Intent — Teilen ([Intent.ACTION_SEND], aus
     * [Intent.EXTRA_STREAM]) oder Anzeigen ([Intent.ACTION_VIEW], aus den
     * Intent-Daten); sonst `null`.
     */
    private fun uriAus(intent: Intent?): Uri? = when (intent?.action) {
        // IntentCompat reads the typed extra the same way on every API level; a missing extra
        // yields null.
        Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        Intent.ACTION_VIEW -> intent.data
        else -> null
    }
}

/** Das Wurzel-Composable; [hereingereicht] ist ein eingehender Inhalt oder null. */
@Composable
internal fun App(hereingereicht: Eingang?, modifier: Modifier = Modifier) {
    // viewModel() returns the instance scoped to the activity, so the state and any check already
    // done survive a configuration change.
    val model: PruefViewModel = viewModel()
    val zustand by model.zustand.collectAsStateWithLifecycle()
    // Kept across recreation. The recreated activity starts with eingang null, so the restored
    // view stays without the image being checked again.
    var ansicht by rememberSaveable { mutableStateOf(Ansicht.Start) }

    // Läuft zu Beginn und bei jedem neuen Eingang.
    LaunchedEffect(hereingereicht) {
        // A null input, as at a plain launch or after recreation, starts nothing and keeps the
        // current view.
        val dieser = hereingereicht ?: return@LaunchedEffect
        model.pruefe(dieser.uri)
        ansicht = Ansicht.Befund
    }

    // Ein gewähltes Bild wird sofort geprüft und der Befund gezeigt.
    val waehler = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri ->
            if (uri != null) {
                // The picker passes null when the user cancels; in that case neither a check nor a
                // view change happens.
                model.pruefe(uri)
                ansicht = Ansicht.Befund
            }
        },
    )

    when (ansicht) {
        // Back leads to the result only if the state already holds a befund; otherwise it leads to
        // the start page.
        Ansicht.Einstellungen -> EinstellungenScreen(
            viewModel = model,
            aufZurueck = { ansicht = if (zustand.befund != null) Ansicht.Befund else Ansicht.Start },
            modifier = modifier,
        )

        Ansicht.Befund -> BefundScreen(
            zustand = zustand,
            viewModel = model,
            aufAnderesBild = {
                waehler.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
            aufEinstellungen = { ansicht = Ansicht.Einstellungen },
            modifier = modifier,
        )

        // Ohne eingehendes Bild: Startseite mit Bildwahl.
        Ansicht.Start -> Startseite(
            aufBildwaehlen = {
                waehler.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
            aufEinstellungen = { ansicht = Ansicht.Einstellungen },
            modifier = modifier,
        )
    }
}

/**
 * Start page shown while no image has been chosen or received. Both buttons only report the tap to
 * App, which opens the picker or changes the view.
 */
@Composable
private fun Startseite(
    aufBildwaehlen: () -> Unit,
    aufEinstellungen: () -> Unit,
    modifier: Modifier = Modifier,
) = Column(
    modifier = modifier.fillMaxSize().padding(24.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    Text("Provenienz", style = MaterialTheme.typography.headlineMedium)
    Text(
        "Liest die Content Credentials eines Bildes: wer es signiert hat, ob es " +
            "seitdem verändert wurde und ob eine KI daran beteiligt war. Das läuft " +
            "vollständig auf diesem Gerät.",
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        "Im Alltag am schnellsten über \"Teilen\" aus der Galerie oder dem Browser.",
        style = MaterialTheme.typography.bodySmall,
    )
    Button(
        onClick = aufBildwaehlen,
        modifier = Modifier.fillMaxWidth(),
        content = ComposableSingletonsMainActivity.bildAuswaehlen,
    )
    OutlinedButton(
        onClick = aufEinstellungen,
        modifier = Modifier.fillMaxWidth(),
        content = ComposableSingletonsMainActivity.einstellungen,
    )
}

/**
 * The three views App can show, held in saveable state with Start as the initial value.
 */
private enum class Ansicht { Start, Befund, Einstellungen }
