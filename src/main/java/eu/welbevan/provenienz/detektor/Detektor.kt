package eu.welbevan.provenienz.detektor

/**
 * Ein Anbieter, der für ein Bild schätzt, ob es KI-erzeugt ist.
 * Implementierung: [HiveDetektor] (Hive Moderation).
 */
interface Detektor {
    /** Anzeigename des Anbieters. */
    val name: String
    /** Zielhost des Anbieters. */
    val ziel: String

    /** Schätzt das Bild im Byte-Array [bytes] vom Typ [mime]. */
    suspend fun schaetze(bytes: ByteArray, mime: String): Ergebnis

    /**
     * Abgelehnt covers a refused key or exhausted quota; Fehler covers transport, HTTP and parse
     * failures.
     */
    sealed interface Ergebnis {
        data class Erfolg(val schaetzung: Schaetzung) : Ergebnis
        data class Abgelehnt(val meldung: String) : Ergebnis
        data class Fehler(val meldung: String) : Ergebnis
    }
}
