/*
 * Serializable text selector whose fragment, start and end each default to null when omitted.
 */
package org.ralreno.c2pa.manifest

import kotlinx.serialization.Serializable

@Serializable
data class TextSelector(
    val fragment: String? = null,
    val start: Int? = null,
    val end: Int? = null,
)
