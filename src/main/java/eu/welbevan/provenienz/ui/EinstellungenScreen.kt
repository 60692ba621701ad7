/*
 * Shows a settings form for the online second opinion, where a switch and a masked key field edit
 * local drafts that are seeded from the view model when the screen first composes. Nothing reaches
 * the view model until the apply button passes both drafts to speichereEinstellungen and then
 * navigates back. The back button calls aufZurueck directly, so unsaved edits are dropped.
 */
package eu.welbevan.provenienz.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import eu.welbevan.provenienz.PruefViewModel

/**
 * Schlüssel für die Zweite Meinung.
 */
@Composable
fun EinstellungenScreen(
    viewModel: PruefViewModel,
    aufZurueck: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember has no key, so the view model is read only on first composition, and later changes
    // there do not refresh these drafts while the screen stays composed.
    var schluessel by remember { mutableStateOf(viewModel.hiveSchluessel()) }
    // The switch edits only this local flag, and it is not persisted until the user applies it.
    var online by remember { mutableStateOf(viewModel.onlineErlaubt()) }

    // verticalScroll keeps the explanatory texts reachable on small screens, and because padding
    // comes after it, the padding scrolls with the content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Zweite Meinung", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Die Herkunftsprüfung läuft immer auf dem Gerät und braucht nichts davon. " +
                "Nur die Detektor-Schätzung geht nach draußen.",
            style = MaterialTheme.typography.bodyMedium,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Online-Prüfung anbieten", modifier = Modifier.padding(end = 16.dp))
            Switch(checked = online, onCheckedChange = { online = it })
        }

        // PasswordVisualTransformation only masks what is drawn, so schluessel still holds the
        // full typed text, and that text is what gets saved.
        OutlinedTextField(
            value = schluessel,
            onValueChange = { schluessel = it },
            label = { Text("Schlüssel Hive Moderation") },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )

        Text(
            "Schlüssel bekommst du bei Hive Moderation im Developer-Plan. Dort kostet eine " +
                "Bildprüfung im Bereich von 0,006 US-Dollar, mit Startguthaben. Der Schlüssel " +
                "wird verschlüsselt auf dem Gerät abgelegt und nur an api.thehive.ai gesendet.",
            style = MaterialTheme.typography.bodySmall,
        )

        Text("Was der Detektor nicht kann", fontWeight = FontWeight.Bold)
        Text(
            "SynthID von Google lässt sich hier nicht prüfen, dafür gibt es keine offene " +
                "Schnittstelle. Wenn du wissen willst, ob ein Bild aus einem Google-Modell stammt, " +
                "frag die Gemini-App.",
            style = MaterialTheme.typography.bodySmall,
        )

        // Both drafts go to the view model in one call before leaving, so the switch and the key
        // are applied together.
        Button(
            onClick = {
                viewModel.speichereEinstellungen(schluessel, online)
                aufZurueck()
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Übernehmen")
        }

        // Leaves without saving, and the drafts are discarded along with this composition.
        OutlinedButton(onClick = aufZurueck, modifier = Modifier.fillMaxWidth()) {
            Text("Zurück")
        }
    }
}
