package eu.welbevan.provenienz.c2pa

/** Ein Bearbeitungsschritt aus den `c2pa.actions` des Manifests. */
data class Schritt(
    /** Der `action`-Code, z. B. `c2pa.created`. */
    val aktion: String,
    /** Deutsche Beschriftung des Codes. */
    val beschriftung: String,
    /** Die Software, die den Schritt ausgeführt hat, falls genannt. */
    val werkzeug: String?,
    /** Ob der Schritt eine KI-Quelle nennt. */
    val mitKi: Boolean,
)
