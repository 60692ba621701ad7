package eu.welbevan.provenienz.c2pa

/**
 * KI-Herkunft laut Manifest.
 */
enum class KiHerkunft {
    /** Aufnahme. */
    Aufnahme,

    /** Vollständig KI-generiert. */
    Vollstaendig,

    /** Teilweise KI-bearbeitet. */
    Teilweise,

    /** Algorithmische Veränderung ohne KI-Beteiligung. */
    Algorithmisch,

    /**
     * The manifest gives no origin that fits the four stages above.
     */
    Unbekannt,
}
