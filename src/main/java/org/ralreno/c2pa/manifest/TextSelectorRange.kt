/*
 * Serializable range pairing a required selector with an optional end selector that defaults to
 * null.
 */
package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

@Serializable
data class TextSelectorRange(
    val selector: TextSelector,
    val end: TextSelector? = null,
)
