package eu.welbevan.provenienz.c2pa

import android.content.Context
import java.time.LocalDate

/**
 * Die mitgelieferte Vertrauensliste: C2PA-Vertrauensanker als PEM-Zertifikate aus den Assets,
 * mit ihrem Stand in einer Zeile `# Stand: JJJJ-MM-TT`.
 */
object Vertrauensliste {

    private const val DATEI = "vertrauensliste.pem"

    /** Die Anker als PEM-Text, leer ohne Anker. */
    var anker: String = ""
        private set

    /** Datum der Liste, falls sie eines trägt. */
    var stand: LocalDate? = null
        private set

    private var gelesen = false

    /** Ob die Liste Anker enthält, gegen die ein Aussteller geprüft werden kann. */
    val istGeladen: Boolean
        get() = anker.isNotEmpty()

    /** Älter als 6 Monate? */
    fun istVeraltet(heute: LocalDate = LocalDate.now()): Boolean =
        stand?.isBefore(heute.minusMonths(6)) == true

    /** Liest die Liste aus den Assets, einmal vor der ersten Prüfung. */
    @Synchronized
    fun ladeEinmal(context: Context) {
        if (gelesen) return
        lade(context.assets.open(DATEI).use { it.readBytes().toString(Charsets.UTF_8) })
    }

    /** Übernimmt eine Liste im Format der mitgelieferten Datei. */
    @Synchronized
    fun lade(text: String) {
        stand = Regex("""#\s*Stand:\s*(\d{4}-\d{2}-\d{2})""").find(text)?.let { LocalDate.parse(it.groupValues[1]) }
        anker = Regex("-----BEGIN CERTIFICATE-----.+?-----END CERTIFICATE-----", RegexOption.DOT_MATCHES_ALL)
            .findAll(text).joinToString("\n") { it.value }
        gelesen = true
    }
}
