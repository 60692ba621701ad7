package org.ralreno.c2pa

/** The actions that the C2PA specification defines; [value] is the label, e.g. `c2pa.created`. */
enum class PredefinedAction {
    CREATED,
    OPENED,
    EDITED,
    PLACED,
    CROPPED,
    RESIZED,
    COLOR_ADJUSTMENTS,
    FILTERED,
    DRAWING,
    CONVERTED,
    PUBLISHED,
    REPACKAGED,
    TRANSCODED,
    DELETED,
    ORIENTATION,
    UNKNOWN;

    val value: String
        get() = "c2pa." + name.lowercase()
}
