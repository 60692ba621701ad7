package org.ralreno.c2pa

/** How an asset came about, as a term of the IPTC digital source type vocabulary. */
enum class DigitalSourceType {
    DIGITAL_CAPTURE,
    COMPUTATIONAL_CAPTURE,
    NEGATIVE_FILM,
    POSITIVE_FILM,
    PRINT,
    HUMAN_EDITS,
    ALGORITHMICALLY_ENHANCED,
    DIGITAL_CREATION,
    DATA_DRIVEN_MEDIA,
    TRAINED_ALGORITHMIC_MEDIA,
    COMPOSITE_WITH_TRAINED_ALGORITHMIC_MEDIA,
    ALGORITHMIC_MEDIA,
    SCREEN_CAPTURE,
    VIRTUAL_RECORDING,
    COMPOSITE,
    COMPOSITE_CAPTURE,
    COMPOSITE_SYNTHETIC;

    /** The IPTC URL of this type, e.g. `…/digitalsourcetype/trainedAlgorithmicMedia`. */
    fun toIptcUrl(): String {
        val teile = name.lowercase().split('_')
        val term = teile.first() + teile.drop(1).joinToString("") { it.replaceFirstChar(Char::uppercase) }
        return "http://cv.iptc.org/newscodes/digitalsourcetype/$term"
    }
}
