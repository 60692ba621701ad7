/*
 * Renders the result screen for a checked image: a preview, a progress row while the check runs, a
 * card with the Content Credentials finding, a reverse-search card and a card for an online
 * classifier estimate. BefundScreen reads everything from the passed Zustand and only calls back
 * into the view model or the two navigation lambdas. The only state it keeps itself is whether the
 * consent dialog is open. The finding card picks its colour and headline from the integrity and
 * issuer values, and marks manifest values as self-reported unless the finding is confirmed. The
 * estimate is reachable only after a finding exists, only with a stored key, and only after the
 * user agrees in the dialog.
 */
package eu.welbevan.provenienz.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.welbevan.provenienz.PruefViewModel
import eu.welbevan.provenienz.c2pa.Aussteller
import eu.welbevan.provenienz.c2pa.Befund
import eu.welbevan.provenienz.c2pa.KiHerkunft
import eu.welbevan.provenienz.c2pa.Unversehrtheit
import eu.welbevan.provenienz.c2pa.Vertrauensliste
import java.time.LocalDate
import kotlin.math.roundToInt

/** Wie viele Schritte, Zutaten und Meldungen überhaupt gerendert werden. */
private const val MAX_EINTRAEGE = 50

/**
 * Das Ergebnis:
 *
 *  - "Keine Herkunftsdaten" steht in normalem Ton da, weil das der häufigste
 *    Ausgang ist und keinen Hinweis auf eine Fälschung bedeutet;
 *  - der Detektor erscheint erst nach dem Befund;
 *  - und er läuft nur auf ausdrückliche Nachfrage, mit einem eigenen Schlüssel.
 */
@Composable
fun BefundScreen(
    zustand: PruefViewModel.Zustand,
    viewModel: PruefViewModel,
    aufEinstellungen: () -> Unit,
    aufAnderesBild: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local flag for the consent dialog. The detector card's button sets it, and either dialog
    // answer clears it. In this screen the only call to holeZweiteMeinung sits behind this dialog,
    // so the image is not sent from here without the user saying yes.
    var fragen by remember { mutableStateOf(false) }

    // The column scrolls because the finding card can grow by up to three lists of MAX_EINTRAEGE
    // entries each, plus the cards below it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The preview depends only on an image being present, so it stays visible while the check
        // runs and after it finishes.
        zustand.bild?.let { Bildvorschau(it.bytes) }

        // laeuft and befund are read independently, so the progress row can appear together with
        // an earlier finding.
        if (zustand.laeuft) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
                Spacer(Modifier.size(12.dp))
                Text("Wird geprüft …")
            }
        }

        zustand.befund?.let { BefundKarte(it) }

        // Rückwärtssuche erst nach dem lokalen Befund.
        if (zustand.befund != null) {
            // Shown only once a finding of any kind exists, including Ohne and Fehler.
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Abschnittstitel("Rückwärtssuche")
                    Text(
                        "Findet die Suche das Bild in einem älteren Beitrag, ist die " +
                            "Frage beantwortet. Das sagt mehr als jede Wahrscheinlichkeit.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The button's enabled state comes from the view model at each recomposition,
                    // and its click handler is built from the same view model.
                    OutlinedButton(
                        onClick = SucheRueckwaertsReference(viewModel),
                        enabled = viewModel.suchMoeglich(),
                    ) {
                        Text("Bild online suchen")
                    }
                }
            }
        }

        // Der Detektor erscheint erst nach dem Befund.
        if (zustand.befund != null) {
            // Gated by the same befund check as the search card, so the estimate is never offered
            // before the local finding. The button only flips the dialog flag; it does not contact
            // the provider itself.
            DetektorKarte(zustand = zustand, aufFragen = { fragen = true }, aufEinstellungen = aufEinstellungen)
        }

        OutlinedButton(onClick = aufAnderesBild, modifier = Modifier.fillMaxWidth()) {
            Text("Anderes Bild prüfen")
        }
        Spacer(Modifier.height(8.dp))
    }

    // The dialog sits outside the Column. Yes closes it first and then requests the estimate,
    // while No and a dismiss only close it, so the flag is always reset after a choice.
    if (fragen) {
        Zustimmungsdialog(
            aufJa = {
                fragen = false
                viewModel.holeZweiteMeinung()
            },
            aufNein = { fragen = false },
        )
    }
}

@Composable
private fun BefundKarte(befund: Befund) {
    // The first matching branch wins. After the first branch the value is smart-cast to
    // Befund.Mit. Unversehrt with AufVertrauensliste is confirmed and gets primaryContainer.
    // Unversehrt with NichtAufVertrauensliste gets tertiaryContainer. Unversehrt with
    // NichtGeprueft, and every Unklar result, fall through to surfaceVariant.
    val behaelter =
        when {
            // Ohne and Fehler get the same neutral colour as an inconclusive result, so a missing
            // manifest is not coloured like an error.
            befund !is Befund.Mit ->
                MaterialTheme.colorScheme.surfaceVariant
            // Checked before bestaetigt, but the two cannot overlap, because bestaetigt requires
            // Unversehrt.
            befund.unversehrtheit == Unversehrtheit.Verletzt ||
                befund.unversehrtheit == Unversehrtheit.SignaturUngueltig ->
                MaterialTheme.colorScheme.errorContainer
            befund.bestaetigt ->
                MaterialTheme.colorScheme.primaryContainer
            befund.unversehrtheit == Unversehrtheit.Unversehrt &&
                befund.aussteller == Aussteller.NichtAufVertrauensliste ->
                MaterialTheme.colorScheme.tertiaryContainer
            else -> MaterialTheme.colorScheme.surfaceVariant
        }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = behaelter),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Abschnittstitel("Content Credentials")
            // The card's body has one layout per finding kind. Only Mit shows detail rows and
            // lists.
            when (befund) {
                is Befund.Mit -> {
                    // The headline comes from ueberschrift, which combines integrity and issuer
                    // state.
                    Text(ueberschrift(befund), style = MaterialTheme.typography.titleMedium)
                    // Ein unversehrtes Manifest allein ist noch keine Bestätigung:
                    // signieren kann jeder.
                    if (befund.unversehrtheit == Unversehrtheit.Unversehrt &&
                        !befund.bestaetigt
                    ) {
                        Text(
                            "Signieren kann jeder, auch mit einem selbst ausgestellten " +
                                "Zertifikat und beliebigem Namen darin. Wer signiert hat, was " +
                                "das Bild sein soll und womit es entstand, sind hier Angaben " +
                                "des Signierers und nicht bestätigt.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Ein ungültiges Zertifikat bedeutet nicht automatisch eine
                    // Manipulation, aber die Signatur belegt dann nichts mehr.
                    if (befund.unversehrtheit == Unversehrtheit.SignaturUngueltig) {
                        Text(
                            "Das Zertifikat ist widerrufen, abgelaufen oder ungültig. Die " +
                                "Signatur belegt damit nichts, auch wenn die Prüfsummen stimmen.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Eine Verletzung ist kein Beweis für eine Fälschung. Bereits ein
                    // Neukomprimieren des Uploads bricht die Prüfsumme.
                    if (befund.unversehrtheit == Unversehrtheit.Verletzt) {
                        Text(
                            "Das Bild wurde nach dem Signieren verändert. Das muss keine " +
                                "Manipulation sein: auch ein Neukomprimieren beim Hochladen " +
                                "bricht die Prüfsumme.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The divider separates the verdict texts above from the manifest values
                    // below.
                    HorizontalDivider()
                    // Solange der Signierer nicht bestätigt ist, steht jeder Wert im
                    // Manifest unter dem Vorbehalt der Selbstauskunft.
                    val vorbehalt = if (befund.bestaetigt) "" else " (laut Manifest)"
                    // vorbehalt is empty only when confirmed. Otherwise this label reads
                    // "KI-Beteiligung (laut Manifest)". The issuer row below never carries the
                    // suffix.
                    Zeile("KI-Beteiligung$vorbehalt", kiText(befund.kiHerkunft))
                    // Gemeint ist, wer im Manifest zeichnet, nicht wer etwas geprüft hat.
                    befund.signierer?.let { Zeile("Signiert von$vorbehalt", it) }
                    Zeile("Aussteller", ausstellerText(befund.aussteller))
                    // Signing time and creating tool are optional. A null value produces no row
                    // rather than an empty one.
                    befund.signiertAm?.let { Zeile("Signiert am$vorbehalt", it) }
                    befund.erzeuger?.let { Zeile("Erzeugt mit$vorbehalt", it) }

                    // Eine veraltete Liste wird nicht stillschweigend benutzt.
                    if (Vertrauensliste.istGeladen && Vertrauensliste.istVeraltet()) {
                        // Shown only when a list is loaded and reports itself as outdated. When no
                        // list is loaded, ausstellerText reports that instead.
                        Text(
                            "Die mitgelieferte Vertrauensliste ist älter als 6 Monate. " +
                                "Neue Aussteller fehlen darin; ein App-Update bringt sie.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }

                    // An extra row appears only for a manifest that is not embedded. Embedded
                    // manifests add nothing here.
                    if (!befund.eingebettet) {
                        Zeile("Ablage", "Manifest liegt außerhalb der Datei")
                    }

                    if (befund.schritte.isNotEmpty()) {
                        HorizontalDivider()
                        Text("Bearbeitungsschritte", fontWeight = FontWeight.Medium)
                        // At most MAX_EINTRAEGE bullets are composed. The remainder is only
                        // counted by Weitere, so 73 steps give 50 bullets followed by "… und 23
                        // weitere".
                        befund.schritte.take(MAX_EINTRAEGE).forEach { schritt ->
                            val zusatz =
                                listOfNotNull(
                                    schritt.werkzeug,
                                    if (schritt.mitKi) "mit KI" else null,
                                ).joinToString(", ")
                            // The parentheses appear only when the joined extras are non-blank. A
                            // tool "X" with mitKi gives "• label (X, mit KI)". No tool with mitKi
                            // gives "• label (mit KI)". Neither gives just "• label".
                            Text(
                                if (zusatz.isBlank()) "• ${schritt.beschriftung}"
                                else "• ${schritt.beschriftung} ($zusatz)",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Weitere receives the full size, not the capped count, so it can work out
                        // how many were hidden.
                        Weitere(befund.schritte.size)
                    }

                    if (befund.zutaten.isNotEmpty()) {
                        HorizontalDivider()
                        Text("Verwendetes Material", fontWeight = FontWeight.Medium)
                        befund.zutaten.take(MAX_EINTRAEGE).forEach { zutat ->
                            Text("• $zutat", style = MaterialTheme.typography.bodySmall)
                        }
                        // The same cap and remainder rule as for the steps, with ingredients shown
                        // verbatim.
                        Weitere(befund.zutaten.size)
                    }

                    if (befund.meldungen.isNotEmpty()) {
                        HorizontalDivider()
                        Text("Prüfmeldungen", fontWeight = FontWeight.Medium)
                        befund.meldungen.take(MAX_EINTRAEGE).forEach { meldung ->
                            Text("• $meldung", style = MaterialTheme.typography.bodySmall)
                        }
                        // The same cap and remainder rule for the check messages.
                        Weitere(befund.meldungen.size)
                    }
                }

                is Befund.Ohne -> {
                    // No detail rows follow for this case. The explanatory text is the whole
                    // message.
                    Text("Keine gefunden.", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Das ist der Normalfall und kein Hinweis auf eine Fälschung. " +
                            "Messenger, soziale Netzwerke und jeder Screenshot werfen diese " +
                            "Daten weg. Über die Herkunft sagt es nichts.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                is Befund.Fehler -> {
                    Text("Prüfung fehlgeschlagen.", style = MaterialTheme.typography.titleMedium)
                    // The failure message is shown verbatim under the heading.
                    Text(befund.meldung, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** Hinweis auf die Einträge, die über die Obergrenze hinaus nicht angezeigt werden. */
@Composable
private fun Weitere(gesamt: Int) {
    // Nothing is shown at or below the cap. A total of 50 shows nothing, and 51 shows "… und 1
    // weitere".
    if (gesamt > MAX_EINTRAEGE) {
        Text(
            "… und ${gesamt - MAX_EINTRAEGE} weitere",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * This when has no else branch, so adding a KiHerkunft case stops compilation until a label is
 * given here.
 */
private fun kiText(herkunft: KiHerkunft): String =
    when (herkunft) {
        KiHerkunft.Aufnahme -> "Als Kameraaufnahme ausgewiesen"
        KiHerkunft.Vollstaendig -> "Vollständig von einer KI erzeugt"
        KiHerkunft.Teilweise -> "Montage mit KI-Anteilen"
        KiHerkunft.Algorithmisch -> "Algorithmisch erzeugt, ohne trainiertes Modell"
        KiHerkunft.Unbekannt -> "Keine Angabe im Manifest"
    }

/** Unversehrt und von einem Aussteller auf der Vertrauensliste signiert. */
private val Befund.Mit.bestaetigt: Boolean
    get() =
        unversehrtheit == Unversehrtheit.Unversehrt &&
            aussteller == Aussteller.AufVertrauensliste

/**
 * Only the Unversehrt branch looks at the issuer. A broken, invalid or unclear signature gets the
 * same headline whatever the issuer state, because its integrity result already decides the
 * verdict.
 */
private fun ueberschrift(befund: Befund.Mit): String =
    when (befund.unversehrtheit) {
        Unversehrtheit.Unversehrt ->
            when (befund.aussteller) {
                Aussteller.AufVertrauensliste -> "Signatur stimmt, Signierer bestätigt."
                Aussteller.NichtAufVertrauensliste ->
                    "Inhalt passt zur Signatur, Signierer nicht vertrauenswürdig."
                Aussteller.NichtGeprueft -> "Inhalt passt zu einer Signatur unbekannter Herkunft."
            }
        Unversehrtheit.Verletzt -> "Signatur passt nicht zum Bildinhalt."
        Unversehrtheit.SignaturUngueltig -> "Signaturzertifikat ungültig."
        Unversehrtheit.Unklar -> "Signatur nicht abschließend prüfbar."
    }

/**
 * The issuer label optionally appends the trust list's stand date. When that date is null, the
 * plain label is used.
 */
private fun ausstellerText(aussteller: Aussteller): String =
    when (aussteller) {
        Aussteller.AufVertrauensliste -> {
            // The date is read once into a local, so the null check smart-casts it for standText.
            val stand = Vertrauensliste.stand
            val zusatz =
                if (stand != null)
                    " (Stand ${standText(stand)})"
                else ""
            "Auf der C2PA-Vertrauensliste$zusatz"
        }
        Aussteller.NichtAufVertrauensliste -> "Nicht auf der C2PA-Vertrauensliste"
        // NichtGeprueft is worded according to whether a list is loaded: "Nicht bestätigt" with a
        // list, and an explicit "no list" note without one.
        Aussteller.NichtGeprueft ->
            if (Vertrauensliste.istGeladen) {
                "Nicht bestätigt"
            } else {
                "Nicht geprüft (keine Vertrauensliste)"
            }
    }

/**
 * Zero-pads day and month to two digits. Day 5, month 3 gives "05.03." followed by the full year.
 */
private fun standText(datum: LocalDate): String =
    "%02d.%02d.%d".format(datum.dayOfMonth, datum.monthValue, datum.year)

@Composable
private fun DetektorKarte(
    zustand: PruefViewModel.Zustand,
    aufFragen: () -> Unit,
    aufEinstellungen: () -> Unit,
) {
    // The colour is always neutral, whatever the estimate says, unlike the finding card.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Abschnittstitel("Zweite Meinung (Schätzung)")

            // Without a stored key, the card offers setup and returns from the Column lambda. Any
            // detector state, even a finished result, is then not rendered.
            if (!zustand.schluesselHinterlegt) {
                Text(
                    "Nicht eingerichtet. Die Online-Prüfung braucht einen eigenen API-Schlüssel, " +
                        "damit dein Bild auf deine Rechnung und nicht auf eine fremde geht.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedButton(onClick = aufEinstellungen) { Text("Einrichten") }
                return@Column
            }

            // Binding the state to det lets each branch use the smart-cast subtype's fields.
            when (val det = zustand.detektor) {
                is PruefViewModel.DetektorZustand.Ungefragt -> {
                    Text(
                        "Ein Klassifikator rät, ob das Bild von einer KI stammt. Bei " +
                            "unbearbeiteten Dateien liegt er oft richtig; sobald das Bild " +
                            "komprimiert oder durch ein soziales Netzwerk gelaufen ist, " +
                            "nähert er sich dem Münzwurf. Nie als Beweis nehmen.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // This only asks for consent through the parent's flag. The request starts
                    // after "Bild senden".
                    OutlinedButton(onClick = aufFragen) { Text("Schätzung holen") }
                }
                is PruefViewModel.DetektorZustand.Laeuft ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp))
                        Spacer(Modifier.size(12.dp))
                        Text("Wird übertragen …")
                    }
                is PruefViewModel.DetektorZustand.Fertig -> {
                    val s = det.schaetzung
                    val wert = s.kiWert
                    // kiWert is treated as a fraction of 1. A value of 0.42 gives 42.0, rounded to
                    // "Geschätzt 42 % KI". A null value yields the provider-missing text instead
                    // of a number.
                    val prozent =
                        if (wert != null) {
                            "Geschätzt ${(wert * 100f).roundToInt()} % KI"
                        } else {
                            "Anbieter hat keinen Wert geliefert"
                        }
                    Text(prozent, style = MaterialTheme.typography.titleMedium)
                    // The generator row is optional, while the provider row is always shown for a
                    // finished estimate.
                    s.vermuteterErzeuger?.let { Zeile("Vermuteter Generator", it) }
                    Zeile("Anbieter", s.anbieter)
                    Text(
                        "Schätzung eines Klassifikators, kein Nachweis.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                is PruefViewModel.DetektorZustand.Gescheitert -> {
                    // A failure shows the provider's message and a way to the settings, where the
                    // key is managed.
                    Text("Hat nicht geklappt.", style = MaterialTheme.typography.titleMedium)
                    Text(det.meldung, style = MaterialTheme.typography.bodySmall)
                    OutlinedButton(onClick = aufEinstellungen) { Text("Einstellungen") }
                }
            }
        }
    }
}

@Composable
private fun Zustimmungsdialog(
    aufJa: () -> Unit,
    aufNein: () -> Unit,
) {
    // Tapping outside the dialog or pressing back calls aufNein, so dismissing counts as declining
    // and nothing is sent.
    AlertDialog(
        onDismissRequest = aufNein,
        confirmButton = { TextButton(onClick = aufJa) { Text("Bild senden") } },
        dismissButton = { TextButton(onClick = aufNein) { Text("Abbrechen") } },
        title = { Text("Bild zum Anbieter senden?") },
        text = {
            Text(
                "Das Bild verlässt dieses Gerät und geht an den Anbieter der Schätzung.",
            )
        },
    )
}

@Composable
private fun Abschnittstitel(text: String) {
    // The shared heading style gives each card the same bold label-sized title.
    Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
}

@Composable
private fun Zeile(
    name: String,
    wert: String,
) {
    // Label left, value right. The value's 16 dp start padding keeps the two apart when both are
    // long, and top alignment keeps wrapped values lined up with their label.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(name, style = MaterialTheme.typography.bodySmall)
        Text(
            wert,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 16.dp),
        )
    }
}
