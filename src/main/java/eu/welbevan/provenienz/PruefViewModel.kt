/*
 * Holds the UI state for checking one image in a single StateFlow. pruefe reads the image off the
 * main thread, stores it in the state, then stores the Pruefung finding. Each call to pruefe gets
 * a new run number, and every later write is guarded by that number, so results from a superseded
 * run are dropped. The second opinion and the reverse search both work on the image from the
 * current state, and the settings write through to SchluesselSpeicher.
 */
package eu.welbevan.provenienz

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import eu.welbevan.provenienz.c2pa.Befund
import eu.welbevan.provenienz.c2pa.Pruefung
import eu.welbevan.provenienz.daten.BildLeser
import eu.welbevan.provenienz.daten.Bilddatei
import eu.welbevan.provenienz.daten.SchluesselSpeicher
import eu.welbevan.provenienz.detektor.Detektor
import eu.welbevan.provenienz.detektor.HiveDetektor
import eu.welbevan.provenienz.detektor.Schaetzung
import eu.welbevan.provenienz.suche.Rueckwaertssuche

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Hält den Zustand einer Prüfung.
 */
class PruefViewModel(app: Application) : AndroidViewModel(app) {

  private val speicher = SchluesselSpeicher(app)

  private val _zustand = MutableStateFlow(
    Zustand(schluesselHinterlegt = speicher.istEingerichtet)
  )
  val zustand: StateFlow<Zustand> = _zustand.asStateFlow()

  private var pruefJob: Job? = null
  private var detektorJob: Job? = null
  /**
   * Run counter: the first pruefe call yields 1, so the default 0 in Zustand means no run has
   * started yet.
   */
  private var durchgang = 0L

  fun pruefe(uri: Uri) {
    val lauf = ++durchgang
    // Cancelling alone is not relied on. A cancelled coroutine that still reaches aktualisiere
    // carries an old run number, so its write is ignored.
    pruefJob?.cancel()
    detektorJob?.cancel()
    // Replaces the whole state rather than copying it, so the old image, finding and detector
    // result disappear until the new read succeeds.
    _zustand.update {
      Zustand(
        durchgang = lauf,
        laeuft = true,
        detektor = DetektorZustand.Ungefragt,
        schluesselHinterlegt = speicher.istEingerichtet,
      )
    }

    // Die Datei wird abseits des UI-Threads gelesen, danach folgt die Prüfung.
    pruefJob = viewModelScope.launch {
      val app = getApplication<Application>()

      when (val gelesen = withContext(Dispatchers.IO) { BildLeser.lies(app, uri) }) {
        is BildLeser.Ergebnis.Abgelehnt ->
          aktualisiere(lauf) { it.copy(laeuft = false, befund = Befund.Fehler(gelesen.meldung)) }

        is BildLeser.Ergebnis.Gelesen -> {
          val bild = gelesen.datei
          // Ohne das Bild ist der zweite Detektor unmöglich, also zieht er erst,
          // wenn es feststeht.
          aktualisiere(lauf) { it.copy(bild = bild) }

          val befund = Pruefung.pruefe(app, bild)
          aktualisiere(lauf) { it.copy(laeuft = false, befund = befund) }
        }
      }
    }
  }

  /** Schreibt nur, wenn der Durchgang noch der aktuelle ist. */
  private fun aktualisiere(lauf: Long, aenderung: (Zustand) -> Zustand) {
    // Example: run 2 has started, and a late update from run 1 sees durchgang 2 and returns the
    // state unchanged.
    _zustand.update { if (it.durchgang == lauf) aenderung(it) else it }
  }

  /**
   * Holt auf ausdrückliche Anforderung eine zweite Meinung ein.
   *
   * Das Bild wird dazu mit dem hinterlegten Schlüssel an den Hive-Detektor gegeben.
   */
  fun holeZweiteMeinung() {
    // The snapshot's run number tags the detector result, so a pruefe call made during the request
    // discards it; pruefe also cancels this job.
    val jetzt = _zustand.value
    val bild = jetzt.bild ?: return
    val schluessel = speicher.hiveSchluessel
    // Without an image or with a blank key, the call returns with no change to the state.
    if (schluessel.isBlank()) return

    detektorJob?.cancel()
    detektorJob = viewModelScope.launch {
      aktualisiere(jetzt.durchgang) { it.copy(detektor = DetektorZustand.Laeuft) }

      val ergebnis = HiveDetektor(schluessel).schaetze(bild.bytes, bild.mime)
      // Abgelehnt and Fehler both end as Gescheitert and keep only their message.
      aktualisiere(jetzt.durchgang) {
        it.copy(
          detektor = when (ergebnis) {
            is Detektor.Ergebnis.Erfolg -> DetektorZustand.Fertig(ergebnis.schaetzung)
            is Detektor.Ergebnis.Abgelehnt -> DetektorZustand.Gescheitert(ergebnis.meldung)
            is Detektor.Ergebnis.Fehler -> DetektorZustand.Gescheitert(ergebnis.meldung)
          },
        )
      }
    }
  }

  /**
   * Startet die Bildersuche mit dem gelesenen Bild.
   */
  fun sucheRueckwaerts() {
    val bild = _zustand.value.bild ?: return
    // Builds the file name handed to the search from the MIME type. Both HEIC and HEIF map to
    // "heic", and any unlisted type, including JPEG, falls back to "jpg".
    val endung = when (bild.mime) {
      "image/png" -> "png"
      "image/webp" -> "webp"
      "image/heic", "image/heif" -> "heic"
      "image/avif" -> "avif"
      else -> "jpg"
    }
    Rueckwaertssuche.starte(getApplication(), bild.bytes, bild.mime, "bild.$endung")
  }

  /** Ob ein Bild vorliegt und eine Rückwärtssuche möglich ist. */
  fun suchMoeglich(): Boolean =
    _zustand.value.bild != null && Rueckwaertssuche.istMoeglich(getApplication())

  fun hiveSchluessel(): String = speicher.hiveSchluessel

  /** Ob der Nutzer die Onlineprüfung erlaubt hat. */
  fun onlineErlaubt(): Boolean = speicher.onlinePruefungErlaubt

  /**
   * Speichert Schlüssel und Erlaubnis.
   */
  fun speichereEinstellungen(schluessel: String, erlaubt: Boolean) {
    speicher.hiveSchluessel = schluessel
    speicher.onlinePruefungErlaubt = erlaubt
    // istEingerichtet is read after both writes, so the flag reflects the new key and permission
    // together.
    _zustand.update { it.copy(schluesselHinterlegt = speicher.istEingerichtet) }
  }

  /**
   * Immutable snapshot of one run; every change goes through copy inside update.
   */
  data class Zustand(
    val durchgang: Long = 0,
    val bild: Bilddatei? = null,
    val laeuft: Boolean = false,
    val befund: Befund? = null,
    val detektor: DetektorZustand = DetektorZustand.Ungefragt,
    val schluesselHinterlegt: Boolean = false,
  )

  /**
   * Ungefragt after each new run, Laeuft while the request is open, then either Fertig or
   * Gescheitert.
   */
  sealed interface DetektorZustand {
    data object Ungefragt : DetektorZustand
    data object Laeuft : DetektorZustand
    data class Fertig(val schaetzung: Schaetzung) : DetektorZustand
    data class Gescheitert(val meldung: String) : DetektorZustand
  }
}
