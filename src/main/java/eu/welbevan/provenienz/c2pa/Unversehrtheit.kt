package eu.welbevan.provenienz.c2pa

/** Bindung des Manifests an den Bildinhalt. */
enum class Unversehrtheit {
    /** Signatur und Prüfsummen stimmen. */
    Unversehrt,

    /** Das Bild wurde nach dem Signieren verändert. */
    Verletzt,

    /** Das Zertifikat der Signatur ist widerrufen, abgelaufen oder ungültig. */
    SignaturUngueltig,

    /** Nicht abschließend prüfbar. */
    Unklar,
}
