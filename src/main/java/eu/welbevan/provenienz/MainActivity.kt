package eu.welbevan.provenienz

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.core.content.IntentCompat
import eu.welbevan.provenienz.ui.ProvenienzTheme

class MainActivity : ComponentActivity() {

    /** Die zuletzt uebernommene Eingabe, durch [zaehler] nummeriert. */
    private val eingang = mutableStateOf<Eingang?>(null)
    /**
     * First accepted input gets number 1.
     */
    private var zaehler = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so the first composition already sees a launching share or view.
        uebernimm(intent)
        setContent {
            ProvenienzTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    App(eingang = eingang.value, modifier = Modifier.safeDrawingPadding())
                }
            }
        }
    }

    /** Ein neuer Intent, der bei bereits laufender Activity eintrifft. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent return this one, not the
        // launching one.
        setIntent(intent)
        uebernimm(intent)
    }

    /** Zieht die angehaengte Bild-URI in [eingang], sofern vorhanden. */
    private fun uebernimm(intent: Intent?) {
        val uri = uriAus(intent) ?: return
        // Counted only for an accepted URI; since Eingang is a data class, a repeated URI with a
        // new number still compares unequal.
        zaehler++
        eingang.value = Eingang(uri, zaehler)
    }

    /**
     * Die Bild-URI aus dem Intent — Teilen ([Intent.ACTION_SEND], aus
     * [Intent.EXTRA_STREAM]) oder Anzeigen ([Intent.ACTION_VIEW], aus den
     * Intent-Daten); sonst `null`.
     */
    private fun uriAus(intent: Intent?): Uri? = when (intent?.action) {
        Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        Intent.ACTION_VIEW -> intent.data
        else -> null
    }
}
