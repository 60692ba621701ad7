package eu.welbevan.provenienz.detektor

/**
 * Was ein Detektor über ein Bild schätzt; [anbieter] nennt den Detektor.
 */
data class Schaetzung(
    val anbieter: String,
    /** KI-Wert 0..1, oder null ohne Messgrundlage. */
    val kiWert: Float?,
    /** Mutmaßlicher Erzeuger, oder null, wenn unbekannt. */
    val vermuteterErzeuger: String?,
)
