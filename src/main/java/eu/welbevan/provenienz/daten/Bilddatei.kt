package eu.welbevan.provenienz.daten

import android.net.Uri

/** Ein geteiltes Bild: eine transiente Quelle von Pixelbytes. */
class Bilddatei(
    /** Woher die Bytes kamen. */
    val uri: Uri,

    /** Die roh gelesenen Bytes des Bildes. */
    val bytes: ByteArray,

    /** Bildtyp aus den Bytes bestimmt, nicht der Anzeigetyp der absendenden App. */
    val mime: String,
)
