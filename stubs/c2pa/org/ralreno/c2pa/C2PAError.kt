/*
 * Stand-in (stubs/): the errors of the C2PA reader that the app's C2PA library wraps natively.
 * The native reader can't be had here; see Reader.kt.
 */
package org.ralreno.c2pa

/** Why the reader gave no manifest store report. */
sealed class C2PAError(message: String) : Exception(message) {
    /** The asset holds no manifest store. */
    class ManifestNotFound : C2PAError("No C2PA manifest store in the asset")

    /** The reader can't read this kind of asset. */
    class UnsupportedFormat(format: String) : C2PAError("C2PA reader can't read $format")

    /** The manifest store is broken. */
    class Invalid(message: String) : C2PAError(message)
}
