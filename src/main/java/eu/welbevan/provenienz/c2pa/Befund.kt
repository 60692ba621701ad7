package eu.welbevan.provenienz.c2pa

/**
 * Ergebnis der Analyse.
 */
sealed interface Befund {

    /** Datei enthält kein C2PA-Manifest. */
    data object Ohne : Befund

    /**
     * Result for a file that carries a C2PA manifest. Signer, signing time, generator and title
     * may be null, while every other field always holds a value and the lists may be empty.
     */
    data class Mit(
        // Signierer
        val signierer: String?,
        val signiertAm: String?,
        val erzeuger: String?,
        val titel: String?,
        /** Bindung des Manifests an den Bildinhalt. */
        val unversehrtheit: Unversehrtheit,
        /** Einordnung gegen die Vertrauensliste. */
        val aussteller: Aussteller,
        // KI-Stufen
        val kiHerkunft: KiHerkunft,
        val schritte: List<Schritt>,
        /** Zutaten des Manifests. */
        val zutaten: List<String>,
        /** Manifest ist in der Datei eingebettet. */
        val eingebettet: Boolean,
        val meldungen: List<String>,
    ) : Befund

    /** Analyse fehlgeschlagen, mit Meldung. */
    data class Fehler(val meldung: String) : Befund
}
