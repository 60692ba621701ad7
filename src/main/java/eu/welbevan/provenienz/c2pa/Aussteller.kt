package eu.welbevan.provenienz.c2pa

/** Einordnung des Ausstellers gegen die Vertrauensliste. */
enum class Aussteller {
    /** Aussteller steht auf der Vertrauensliste. */
    AufVertrauensliste,

    /** Aussteller steht nicht auf der Vertrauensliste. */
    NichtAufVertrauensliste,

    /** Aussteller wurde nicht geprüft. */
    NichtGeprueft,
}
